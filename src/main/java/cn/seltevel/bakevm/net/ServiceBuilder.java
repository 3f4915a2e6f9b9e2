/*
 * Builds the Retrofit service proxies once and hands them out through static getters. The
 * constructor creates four Retrofit instances that share one OkHttp client, App's Gson and the
 * RxJava2 adapter, differing only in base URL, and makes one service from each. The holder class
 * defers this until the first getter call, and JVM class initialization runs it only once even
 * under concurrent calls, so App.get() must already be set up by then.
 */
package cn.seltevel.bakevm.net;

import cn.seltevel.bakevm.App;

import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ServiceBuilder {

    private IFileServer mFileIService;
    private IFileServer mLiFileService;
    private IService mIService;
    private IChatService mIChatService;

    /**
     * Both URLs hold the same value, so the main and file services hit the same prefix; each ends
     * in a slash, which Retrofit requires of a base URL that has a path.
     */
    private static final String BASE_URL = "http://api.example:8071/Domain.svc/";
    private static final String ACTUAL_FILE_URL = "http://api.example:8071/Domain.svc/";
    public static final String FILE_URL = BASE_URL;

    // 文件服务器IP地址
    public static final String LI_HOST = "http://api.example";

    public static final String LOCATE_FILE_URL = "http://192.168.10.17:8080/laibao/user/";



    private ServiceBuilder() {

        // The chat service has its own base URL but the same client, so its requests get the same
        // logging and timeouts.
        Retrofit chatRetrofit = new Retrofit.Builder()
                .client(OKHttpClientWrap.getInstance().get())
                .addConverterFactory(GsonConverterFactory.create(App.get().getGson()))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .baseUrl("http://openapi.tuling123.com/")
                .build();

        Retrofit retrofitWithRxAndGson = new Retrofit.Builder()
                .client(OKHttpClientWrap.getInstance().get())
                .addConverterFactory(GsonConverterFactory.create(App.get().getGson()))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .baseUrl(BASE_URL)
                .build();

        Retrofit fileRetrofitWithRxAndGson = new Retrofit.Builder()
                .client(OKHttpClientWrap.getInstance().get())
                .addConverterFactory(GsonConverterFactory.create(App.get().getGson()))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .baseUrl(ACTUAL_FILE_URL)
                .build();

        // LI_HOST has no path or trailing slash, which Retrofit accepts because a bare host has
        // the root as its path.
        Retrofit liFileRetrofitWithRxAndGson = new Retrofit.Builder()
                .client(OKHttpClientWrap.getInstance().get())
                .addConverterFactory(GsonConverterFactory.create(App.get().getGson()))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .baseUrl(LI_HOST)
                .build();

        mIService = retrofitWithRxAndGson.create(IService.class);

        // IFileServer is created here and again below from a different Retrofit, so getFileService
        // and getLiService send the same calls to different hosts.
        mFileIService = fileRetrofitWithRxAndGson.create(IFileServer.class);

        mIChatService = chatRetrofit.create(IChatService.class);

        mLiFileService = liFileRetrofitWithRxAndGson.create(IFileServer.class);
    }

    private static class SingletonHolder {
        private static final ServiceBuilder INSTANCE = new ServiceBuilder();
    }

    public static IService getService() {
        return SingletonHolder.INSTANCE.mIService;
    }

    public static IFileServer getFileService() {
        return SingletonHolder.INSTANCE.mFileIService;
    }

    public static IChatService getChatService() {
        return SingletonHolder.INSTANCE.mIChatService;
    }

    public static IFileServer getLiService() {
        return SingletonHolder.INSTANCE.mLiFileService;
    }

}

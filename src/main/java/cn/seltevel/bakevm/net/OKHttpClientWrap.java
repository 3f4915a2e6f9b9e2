/*
 * Holds one lazily created OkHttpClient, with basic request logging and ten-second connect, read
 * and write timeouts, which every Retrofit instance in ServiceBuilder shares, so they use one
 * connection pool.
 */
package cn.seltevel.bakevm.net;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

public class OKHttpClientWrap {

    private static OKHttpClientWrap wrap;

    public static OKHttpClientWrap getInstance() {
        if (wrap == null) {
            wrap = new OKHttpClientWrap();
        }
        return wrap;
    }

    public OkHttpClient get() {
        return client;
    }

    private OkHttpClient client;
    /**
     * Each of the three timeouts applies on its own, so any one slow phase fails after ten
     * seconds.
     */
    private static final int DEFAULT_TIMEOUT = 10;//默认10秒

    /**
     * Package-private, so code outside this package obtains the client through getInstance.
     */
    OKHttpClientWrap() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        // BASIC keeps session headers and request bodies (passwords) out of the log
        interceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
        builder.addInterceptor(interceptor)
                .connectTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)//连接超时
                .readTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)//读取超时
                .writeTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)//写入超时
        ;
        client = builder.build();
    }

}

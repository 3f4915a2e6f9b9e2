/*
 * Retrofit interface for the file server. Each method maps to one HTTP call, resolved against the
 * base URL Retrofit is built with, and returns an RxJava stream that emits the converted body.
 * Methods typed String need a converter that yields raw text, while EntityT results rely on a JSON
 * converter. Multipart methods send each Part as its own form section.
 */
package cn.seltevel.bakevm.net;

import cn.seltevel.bakevm.pojo.EntityT;

import io.reactivex.Flowable;
import io.reactivex.Observable;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface IFileServer {
    /********************************     文件传输中心    ********************************/
    @GET("download/{guid}")
    Flowable<EntityT<List<String>>> down3DList(@Path("guid") String guid);

    @GET("showmediapic/{guid}")
    Flowable<EntityT<List<String>>> fetch3DList(@Path("guid") String guid);

    @Streaming
    @GET("download/{guid}")
    Flowable<ResponseBody> down3DFile(@Path("guid") String guid, @Query("filename") String filename, @Query("type") String type);

    @GET
    @Streaming
    Observable<ResponseBody> downloadFileWithDynamicUrlSync(@Url String fileUrl);

    /**
     * The int guid is written into the path as decimal text; for example, 7 gives
     * Dirfiles/Account/7.
     */
    @GET("Dirfiles/Account/{guid}")
    @Headers("Content-Type:text/plain")
    Observable<String> nGetDir(@Path("guid") int userId);

    @GET("Downfile/Account/{guid}/{imageName}")
    @Headers("Content-Type:text/plain")
    Observable<String> nDownloadHead(@Path("guid") int userId, @Path("imageName") String imageName);

    @POST("Upload/Account/{guid}")
    @Headers("Content-Type:text/plain")
    Observable<String> nUploadHead(@Path("guid") int userId, @Body Map<String, Object> map);

    /**
     * The guid is joined to the fixed prefix, so "42" posts to upload/backimg/goodsID_42.
     */
    @Multipart
    @POST("upload/backimg/goodsID_{guid}")
    Observable<EntityT<String>> uploadBackground(@Path("guid") String guid, @Part("description") RequestBody description,
                                                 @Part MultipartBody.Part file);

    @Multipart
    @POST("upload/mediaimg/{guid}")
    Observable<EntityT<String>> uploadMedia(@Path("guid") String guid, @Part("description") RequestBody description,
                                            @Part MultipartBody.Part file);

    @Multipart
    @POST("upload/pic")
    Observable<EntityT<String>> uploadSharePic(@Part("description") RequestBody description,
                                               @Part MultipartBody.Part file);

    @Multipart
    @POST("upload/product/{name}")
    Observable<EntityT<String>> uploadAR(@Path("name") String guid, @Part("description") RequestBody description,
                                         @Part MultipartBody.Part file);

    @Multipart
    @POST("pidan/file/upload/chatHistory")
    Observable<EntityT<String>> uploadChatPic(@Header("session") String session, @Part MultipartBody.Part file);

    /**
     * Uses the same endpoint, header and part as uploadChatPic.
     */
    @Multipart
    @POST("pidan/file/upload/chatHistory")
    Observable<EntityT<String>> newUploadChatPic(@Header("session") String session, @Part MultipartBody.Part file);

    /**
     * The file path text goes in a part literally named "file path".
     */
    @Multipart
    @POST("pidan/file/upload/photopic/{guid}")
    Observable<EntityT<String>> uploadHead(@Path("guid") String guid, @Part("file path") RequestBody filePath, @Part MultipartBody.Part file);

    /**
     * Sends the same request as nDownloadHead, plus a session header.
     */
    @GET("Downfile/Account/{guid}/{imageName}")
    @Headers("Content-Type:text/plain")
    Observable<String> nDownloadHead2(@Header("session") String session, @Path("guid") int userId, @Path("imageName") String imageName);

    /**
     * The map is sent as the request body through the converter.
     */
    @POST("pidan/file/leaveMessage")
    Observable<EntityT<Object>> feedback(@Body Map<String, String> feedback);

    /**
     * Sends the same request as nUploadHead, plus a session header.
     */
    @POST("Upload/Account/{guid}")
    @Headers("Content-Type:text/plain")
    Observable<String> nUploadHead2(@Header("session") String session, @Path("guid") int userId, @Body Map<String, Object> map);


    /**
     * ----------------------------------- 介绍 接口 ---------------------------------------
     */
    @GET("pidan/file/checklifepicCount/{guid}")
    Observable<EntityT<List<String>>> getIntroduceCount(@Path("guid") int guid);

    @Multipart
    @POST("pidan/file/upload/lifePic/{guid}/{name}")
    Observable<EntityT<String>> uploadintroduce(@Path("guid") int guid, @Path("name") String name, @Part MultipartBody.Part file);

    /**
     * Deletion is sent as a GET, with the index passed as text in the path.
     */
    @GET("pidan/file/deletelifePic/{guid}/{index}")
    Observable<EntityT<String>> deleteIntroduce(@Path("guid") int guid, @Path("index") String index);
}

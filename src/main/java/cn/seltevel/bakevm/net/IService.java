/*
 * Declares the Retrofit endpoint contract for the account, product, shop, scenario, goods, note
 * and relation API, and ServiceBuilder binds it to its base URL, shared OkHttp client, Gson
 * converter and RxJava2 adapter. Each method returns a cold Observable<String>, so no request goes
 * out until the caller subscribes, and each new subscription sends a fresh request. Most calls
 * carry the login token in a "session" header, while login, registration and code requests send
 * none. Map bodies are turned into JSON by the Gson converter.
 */
package cn.seltevel.bakevm.net;

import io.reactivex.Observable;

import java.util.Map;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

/**
 * Paths are relative to the base URL that ServiceBuilder sets, so none of them begins with a
 * slash; a leading slash would resolve against the host root and drop the Domain.svc/ segment.
 */
public interface IService {


    /**
     * The guidlist string is substituted as one path segment and URL-encoded, so any separators
     * the caller put into the list arrive encoded rather than splitting the path.
     */
    @GET("Get/Product/{guidlist}")
    @Headers("Content-Type:text/plain")
    Observable<String> getPortLIst(@Path("guidlist") String guidlist);

    /**
     * The square brackets are literal template text around {id}, so an id of 5 gives the path
     * Get/Product/[5]; each QueryMap entry is appended as a query parameter, and Retrofit throws
     * if any key or value in the map is null.
     */
    @GET("Get/Product/[{id}]")
    @Headers("Content-Type:text/plain")
    Observable<String> getProduct(@Header("session") String session, @Path("id") String id, @QueryMap Map<String, Object> map);

    @Headers("Content-Type:text/plain")
    @POST("Operate/Product/Catched")
    Observable<String> catchProduct(@Header("session") String session, @Body Map<String, Object> map);

    @Headers("Content-Type:text/plain")
    @POST("Operate/Shops/Catched")
    Observable<String> catchShop(@Header("session") String session, @Body Map<String, Object> map);

    /**
     * The scene id list is passed as one path string, so the caller builds the whole list format
     * before calling.
     */
    @GET("Get/Scenes/{scenesIDarray}")
    @Headers("Content-Type:text/plain")
    Observable<String> getBusinessList(@Path("scenesIDarray") String scenesIDarray);


    /**
     * The int guid is written into the path as its decimal text, so 0 or a negative id is sent
     * as-is with no check on the client.
     */
    @GET("Dirfiles/Account/{guid}")
    @Headers("Content-Type:text/plain")
    Observable<String> nGetDir(@Path("guid") int guid);


    /**
     * No session header is sent here, so whatever identifies the login must travel in the map
     * body.
     */
    @Headers("Content-Type:text/plain")
    @POST("Operate/Account/CheckLogin")
    Observable<String> checkLogin(@Body Map<String, Object> map);

    /**
     * setAccount, bindEmail, changePassword and AiSwitch all post to the same Set/Account/{guid}
     * path and differ only in name and parameter order, with setAccount alone taking guid before
     * session; which account fields change depends entirely on the map the caller builds.
     */
    @Headers("Content-Type:text/plain")
    @POST("Set/Account/{guid}")
    Observable<String> setAccount(@Path("guid") int guid, @Header("session") String session, @Body Map<String, Object> map);

    @Headers("Content-Type:text/plain")
    @POST("Set/Account/{guid}")
    Observable<String> bindEmail(@Header("session") String session, @Path("guid") int guid, @Body Map<String, Object> map);

    /**
     * Any filter or paging for the account list travels in the map body, not in query parameters.
     */
    @Headers("Content-Type:text/plain")
    @POST("List/Account")
    Observable<String> listAccount(@Header("session") String session, @Body Map<String, Object> map);

    //伴侣
    @Headers("Content-Type:text/plain")
    @POST("Set/Goods/{guid}")
    Observable<String> agreeMatch(@Header("session") String session, @Path("guid") int guid, @Body Map<String, Object> map);

    //伴侣
    @Headers("Content-Type:text/plain")
    @POST("Set/Goods/0")
    Observable<String> applyMatch(@Header("session") String token, @Body Map<String, Object> map);

    //伴侣
    @Headers("Content-Type:text/plain")
    @POST("Set/Goods/0")
    Observable<String> matchInDirect(@Header("session") String token, @Body Map<String, Object> map);

    /**
     * Overloaded with the session-taking deleteFriend below: this String version hits
     * Delete/Relate with no session header, while the int version hits Delete/Goods with one, so
     * the argument types alone choose the endpoint.
     */
    @GET("Delete/Relate/{guid}")
    @Headers("Content-Type:text/plain")
    Observable<String> deleteFriend(@Path("guid") String guid);

    //取消益友
    @GET("Delete/Goods/{guid}")
    @Headers("Content-Type:text/plain")
    Observable<String> deleteFriend(@Header("session") String token, @Path("guid") int guid);

    //拒绝益友
    @GET("Delete/Goods/{guid}")
    @Headers("Content-Type:text/plain")
    Observable<String> rejectMatch(@Header("session") String token, @Path("guid") int guid);

    /**
     * The body is a Map<String, String>, so every value must already be text; callers have to
     * convert numbers before putting them in, unlike register, whose Object values keep their JSON
     * types.
     */
    @Headers("Content-Type:text/plain")
    @POST("Operate/Account/Login")
    Observable<String> login(@Body Map<String, String> map);

    /**
     * With Object values, a number put into the map is serialized as a JSON number and a String as
     * a JSON string.
     */
    @Headers("Content-Type:text/plain")
    @POST("Operate/Account/Registnew")
    Observable<String> register(@Body Map<String, Object> map);

    //忘记密码
    @Headers("Content-Type:text/plain")
    @POST("ForgetPassword")
    Observable<String> forgetPassword(@Body Map<String, String> map);

    /**
     * Same endpoint as setAccount; a password change differs only in the keys the caller places in
     * the map.
     */
    @Headers("Content-Type:text/plain")
    @POST("Set/Account/{guid}")
    Observable<String> changePassword(@Header("session") String token, @Path("guid") int guid, @Body Map<String, Object> map);

    /**
     * Only the path carries data here: name is substituted and encoded, with no body and no
     * session header.
     */
    @GET("CreateCode/phone/{name}")
    @Headers("Content-Type:text/plain")
    Observable<String> getCode(@Path("name") String name);

    /**
     * Deletion is done with a GET, so no body is sent; the record is named only by the guid in the
     * path, together with the session header.
     */
    @GET("Delete/GoodNotes/{guid}")
    @Headers("Content-Type:text/plain")
    Observable<String> deleteNote(@Header("session") String token, @Path("guid") int guid);

    /**
     * getFriAccount below hits the same Get/Account path but omits the session header, so the two
     * overloads differ only in whether the token is sent.
     */
    @GET("Get/Account/{guid}")
    @Headers("Content-Type:text/plain")
    Observable<String> getAccount(@Path("guid") int guid, @Header("session") String session);

    @GET("Get/Account/{guid}")
    @Headers("Content-Type:text/plain")
    Observable<String> getFriAccount(@Path("guid") int guid);

    //伴侣
    @Headers("Content-Type:text/plain")
    @POST("List/Goods")
    Observable<String> getFriend(@Header("session") String session, @Body Map<String, Object> map);

    /**
     * Uses the lowercase path list/Goods, shared with getListGoods, which sends no session;
     * getFriend uses List/Goods with a capital L, and each path is sent with its case unchanged.
     */
    @Headers("Content-Type:text/plain")
    @POST("list/Goods")
    Observable<String> listGoods(@Header("session") String session, @Body Map<String, Object> map);

    //消息
    @Headers("Content-Type:text/plain")
    @POST("list/GoodNotes")
    Observable<String> listNote(@Header("session") String session, @Body Map<String, Object> map);

    //发消息
    @Headers("Content-Type:text/plain")
    @POST("set/GoodNotes/0")
    Observable<String> postMessage(@Header("session") String session, @Body Map<String, Object> map);

    //        秀场列表
    @Headers("Content-Type:text/plain")
    @POST("List/Scenario")
    Observable<String> listMyShow(@Header("session") String session, @Body Map<String, Object> map);

    //        秀场列表
    @Headers("Content-Type:text/plain")
    @POST("List/Scenario")
    Observable<String> listShow(@Header("session") String session, @Body Map<String, Object> map);

    //   修改秀场
    @Headers("Content-Type:text/plain")
    @POST("Set/Scenario/{guid}")
    Observable<String> modifyMedia(@Path("guid") String guid, @Body Map<String, Object> map);


    //    获取标题
    @Headers("Content-Type:text/plain")
    @POST("Operate/Config/ListTitles")
    Observable<String> listTitles(@Header("session") String session, @Body Map<String, Object> map);

    //    获取店铺列表
    @Headers("Content-Type:text/plain")
    @POST("List/Shops")
    Observable<String> listShop(@Header("session") String session, @Body Map<String, Object> map);

    //    获取店铺组
    @Headers("Content-Type:text/plain")
    @POST("Operate/Shops/ListGroup")
    Observable<String> listGroup(@Header("session") String session, @Body Map<String, Object> map);


    //获取商品
    @Headers("Content-Type:text/plain")
    @POST("Operate/Goods/ListCatched")
    Observable<String> listCatched(@Header("session") String session, @Body Map<String, Object> map);

    //    新建秀场
    @Headers("Content-Type:text/plain")
    @POST("Set/Scenario/0")
    Observable<String> setShow(@Header("session") String session, @Body Map<String, Object> map);

    //    修改秀场是否可见
    @Headers("Content-Type:text/plain")
    @POST("Set/Scenario/{id}")
    Observable<String> setShowOpen(@Header("session") String session, @Path("id") int id, @Body Map<String, Object> map);

    /**
     * Like modifyMedia, this call takes no session header; the scenario is picked only by the
     * String guid in the path.
     */
    @GET("Delete/Scenario/{guid}")
    @Headers("Content-Type:text/plain")
    Observable<String> deleteMedia(@Path("guid") String guid);


    //        商品列表
    @Headers("Content-Type:text/plain")
    @POST("list/Product")
    Observable<String> getListProduct();

    //    新建商品
    @Headers("Content-Type:text/plain")
    @POST("Set/Product/0")
    Observable<String> setProduct(@Body Map<String, String> map);

    //    新建商品
    @Headers("Content-Type:text/plain")
    @POST("Set/Product/0")
    Observable<String> newProduct(@Header("session") String session, @Body Map<String, Object> map);

    //        商品列表
    @Headers("Content-Type:text/plain")
    @POST("List/Product")
    Observable<String> listProduct(@Header("session") String session, @Body Map<String, Object> map);

    //   修改商品
    @Headers("Content-Type:text/plain")
    @POST("Set/Product/{guid}")
    Observable<String> modifyProduct(@Header("session") String session, @Path("guid") String guid, @Body Map<String, String> map);

    //   修改商品
    @Headers("Content-Type:text/plain")
    @POST("Set/Product/{id}")
    Observable<String> setProduct(@Header("session") String session, @Path("id") int id, @Body Map<String, Object> map);

    /**
     * Overload resolution picks this version for a String id with no session, and the int version
     * below adds the session header; both send a GET to Delete/Product.
     */
    @GET("Delete/Product/{guid}")
    @Headers("Content-Type:text/plain")
    Observable<String> deleteProduct(@Path("guid") String guid);

    @GET("Delete/Product/{id}")
    @Headers("Content-Type:text/plain")
    Observable<String> deleteProduct(@Header("session") String session, @Path("id") int id);

    /**
     * Hits the same Delete/Goods path as deleteFriend(int) and rejectMatch, but takes the guid as
     * a String.
     */
    @GET("Delete/Goods/{guid}")
    @Headers("Content-Type:text/plain")
    Observable<String> deleteGood(@Header("session") String session, @Path("guid") String guid);

    /**
     * No session header is sent, so any conversation or paging keys must be in the map.
     */
    @Headers("Content-Type:text/plain")
    @POST("list/Notes")
    Observable<String> getChat(@Body Map<String, Object> map);

    /**
     * The 0 is fixed in the path, as in the other Set/.../0 calls, instead of an id supplied by
     * the caller.
     */
    @Headers("Content-Type:text/plain")
    @POST("Set/Relate/0")
    Observable<String> tryConnect(@Body Map<String, Object> map);

    /**
     * Position data travels only in the map body, and the session header ties it to the account.
     */
    @Headers("Content-Type:text/plain")
    @POST("Operate/Account/SetPosition")
    Observable<String> setPosition(@Header("session") String session, @Body Map<String, Object> map);

    /**
     * Reads from ListPosition with the same session and map shape that setPosition writes with.
     */
    @Headers("Content-Type:text/plain")
    @POST("Operate/Account/ListPosition")
    Observable<String> getAroundPlayer(@Header("session") String session, @Body Map<String, Object> map);

    //开罗开与关
    @Headers("Content-Type:text/plain")
    @POST("Set/Account/{guid}")
    Observable<String> AiSwitch(@Header("session") String session, @Path("guid") int guid, @Body Map<String, Object> map);

    //Ai发消息
    @Headers("Content-Type:text/plain")
    @POST("Set/RobotNotes/0")
    Observable<String> postAiNote(@Header("session") String session, @Body Map<String, Object> map);

    //消息
    @GET("Get/GoodNotes/{guid}")
    @Headers("Content-Type:text/plain")
    Observable<String> getNote(@Header("session") String session, @Path("guid") int guid);

    //        商品列表
    @Headers("Content-Type:text/plain")
    @POST("list/Goods")
    Observable<String> getListGoods(@Body Map<String, Object> map);

    //    秀场列表
    @Headers("Content-Type:text/plain")
    @POST("list/Scenario")
    Observable<String> listMedias(@Body Map<String, Object> map);

    //        关联列表
    @Headers("Content-Type:text/plain")
    @POST("list/Relate")
    Observable<String> getRelateList(@Body Map<String, Object> map);

    //        get版本号
    @Headers("Content-Type:text/plain")
    @POST("Operate/Config/KeyValue")
    Observable<String> getVersionCode(@Body Map<String, Object> map);


    //    新建秀场
    @Headers("Content-Type:text/plain")
    @POST("Set/Scenario/0")
    Observable<String> newMedia(@Body Map<String, Object> map);

    //    发消息
    @Headers("Content-Type:text/plain")
    @POST("Set/Notes/0")
    Observable<String> sendMessage(@Body Map<String, Object> map);

    //消息
    @Headers("Content-Type:text/plain")
    @POST("Set/GoodNotes/0")
    Observable<String> sendNote(@Header("session") String session, @Body Map<String, Object> map);


    /**
     * Sends the session header, while forgetPassword posts to the separate ForgetPassword path
     * with string-only values and no header.
     */
    @Headers("Content-Type:text/plain")
    @POST("Operate/Account/ForgetPass")
    Observable<String> getCheckCode(@Header("session") String session, @Body Map<String, Object> map);

    @Headers("Content-Type:text/plain")
    @POST("Set/Product/0")
    Observable<String> newProduct(@Header("session") String session);

    /**
     * The token goes out in the header, and the map body carries any other logout data.
     */
    @Headers("Content-Type:text/plain")
    @POST("Operate/Account/LoginOut")
    Observable<String> loginOut(@Header("session") String session, @Body Map<String, Object> map);
}

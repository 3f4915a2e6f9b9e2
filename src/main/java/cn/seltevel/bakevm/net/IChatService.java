/*
 * Retrofit interface with one POST call that sends an AiMessage as the body and emits the parsed
 * AiRespone.
 */
package cn.seltevel.bakevm.net;

import cn.seltevel.bakevm.pojo.AiMessage;
import cn.seltevel.bakevm.pojo.AiRespone;

import io.reactivex.Observable;

import retrofit2.http.Body;
import retrofit2.http.POST;

public interface IChatService {
    @POST("openapi/api/v2")
    Observable<AiRespone> postMessage(@Body AiMessage message);
}

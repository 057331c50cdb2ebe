/*
 * Declares the single POST endpoint through which every AI-server packet exchange travels.
 */
package com.zennoria._external.api.ai_server;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface AiServerAPI {

    @POST("ai_server")
    Call<AiServerResponseData> getServerResponse(@Body AiServerRequestData requestData);
}

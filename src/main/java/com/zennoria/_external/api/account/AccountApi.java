/*
 * Declares the Retrofit account endpoints: login and register post a request body, settings are
 * fetched by an api_key query parameter, and updates post a whole SettingsData object.
 */
package com.zennoria._external.api.account;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface AccountApi {

    @POST("login")
    Call<LoginResponse> login(@Body LoginRequest loginRequest);

    @POST("register")
    Call<RegisterResponse> register(@Body RegisterRequest registerRequest);

    @GET("settings")
    Call<SettingsData> getSettings(@Query("api_key") String apiKey);

    @POST("settings/update")
    Call<SettingsData> updateSettings(@Body SettingsData settingsData);
}

/*
 * Declares the Retrofit endpoints behind assistant actions: the intent database version and
 * phrases, per-user custom actions, YouTube and geocoding searches, and an answer lookup that
 * posts page HTML.
 */
package com.zennoria._external.api.actions;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface ActionsApi {

    @GET("intentsdbversion")
    Call<IntentDBVersionResult> getIntentDBVersionResult();

    @GET("intents")
    Call<List<IntentPhraseResult>> getIntentPhraseResults();

    @GET("custom_actions")
    Call<List<CustomActionData>> getCustomActionData(@Query("userId") int userId);

    @GET("youtube")
    Call<List<YoutubeSearchResult>> getYoutubeServiceSearchResults(@Query("query") String query, @Query("max_results") int maxResults, @Query("order") String order);

    /**
     * The request carries raw HTML plus language and URL, so the answer is extracted remotely
     * rather than on the device.
     */
    @POST("getgoogleanswer")
    Call<AnswerResult> getGoogleAnswerResult(@Body GoogleAnswerRequest googleAnswerRequest);

    /**
     * Coordinates are passed as strings, so callers format them before the call.
     */
    @GET("geocoding")
    Call<List<GeoLocationResult>> getGeoCodingSearchResults(@Query("query") String query, @Query("lon") String lon, @Query("lat") String lat);

}

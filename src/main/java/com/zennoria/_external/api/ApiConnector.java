/*
 * Wraps the remote actions, account and AI server endpoints in blocking methods that return plain
 * results instead of Retrofit calls. get() builds a single shared instance on first use. Its
 * constructor sets up one OkHttp client and one Retrofit object, then creates the three service
 * proxies that every method uses. Each method runs call.execute() on the calling thread and waits
 * for the response. When the request throws an IOException or the response has no body, list
 * methods return an empty list and object methods return null.
 */
package com.zennoria._external.api;

import com.zennoria._external.api.account.AccountApi;
import com.zennoria._external.api.account.LoginRequest;
import com.zennoria._external.api.account.LoginResponse;
import com.zennoria._external.api.account.RegisterRequest;
import com.zennoria._external.api.account.RegisterResponse;
import com.zennoria._external.api.account.SettingsData;
import com.zennoria._external.api.actions.ActionsApi;
import com.zennoria._external.api.actions.AnswerResult;
import com.zennoria._external.api.actions.CustomActionData;
import com.zennoria._external.api.actions.GeoLocationResult;
import com.zennoria._external.api.actions.GoogleAnswerRequest;
import com.zennoria._external.api.actions.IntentDBVersionResult;
import com.zennoria._external.api.actions.IntentPhraseResult;
import com.zennoria._external.api.actions.YoutubeSearchResult;
import com.zennoria._external.api.ai_server.AiServerAPI;
import com.zennoria._external.api.ai_server.AiServerRequestData;
import com.zennoria._external.api.ai_server.AiServerResponseData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiConnector {
    private static ApiConnector instance;
    private ActionsApi actionsApi;
    private AccountApi accountApi;
    private AiServerAPI aiServerAPI;

    private ApiConnector() {
        try {
            // The 2-second limit covers only opening the connection. Read and write timeouts keep
            // OkHttp's defaults.
            OkHttpClient client = new OkHttpClient.Builder().connectTimeout(2, TimeUnit.SECONDS).build();
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(System.getProperty("zennoria.api.url", "https://veltor.example/api/"))
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(client)
                    .build();
            actionsApi = retrofit.create(ActionsApi.class);
            accountApi = retrofit.create(AccountApi.class);
            aiServerAPI = retrofit.create(AiServerAPI.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The instance is created lazily on the first call, and later calls return that same object.
     */
    public static ApiConnector get() {
        if (instance == null) {
            instance = new ApiConnector();
        }
        return instance;
    }

    public List<YoutubeSearchResult> getYoutubeVideoResults(String query) {
        List<YoutubeSearchResult> results = new ArrayList<>();
        // The result count (10) and the ordering ("relevance") are fixed here, so callers can only
        // choose the query text.
        Call<List<YoutubeSearchResult>> call = actionsApi.getYoutubeServiceSearchResults(query, 10, "relevance");
        try {
            Response<List<YoutubeSearchResult>> callResult = call.execute();
            // Retrofit gives a null body for non-2xx responses, so an error status also ends with
            // the empty list.
            if (callResult.body() != null) {
                results = callResult.body();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return results;
    }

    public List<GeoLocationResult> getGeoLocationResults(String query, double latitude, double longitude) {
        List<GeoLocationResult> results = new ArrayList<>();
        // Coordinates are turned into text with String.valueOf, so 52.5 becomes "52.5". They are
        // passed longitude first, then latitude, in the order getGeoCodingSearchResults is called
        // with here.
        Call<List<GeoLocationResult>> call = actionsApi.getGeoCodingSearchResults(query, String.valueOf(longitude), String.valueOf(latitude));
        try {
            Response<List<GeoLocationResult>> callResult = call.execute();
            if (callResult.body() != null) {
                results = callResult.body();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return results;
    }

    public List<IntentPhraseResult> getIntentPhraseResults() {
        List<IntentPhraseResult> results = new ArrayList<>();
        Call<List<IntentPhraseResult>> call = actionsApi.getIntentPhraseResults();
        try {
            Response<List<IntentPhraseResult>> callResult = call.execute();
            if (callResult.body() != null) {
                results = callResult.body();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return results;
    }

    public IntentDBVersionResult getIntentDBVersion() {
        // A null return tells the caller that no version could be fetched, either because of a
        // network error or because there was no body.
        IntentDBVersionResult result = null;
        Call<IntentDBVersionResult> call = actionsApi.getIntentDBVersionResult();
        try {
            Response<IntentDBVersionResult> callResult = call.execute();
            if (callResult.body() != null) {
                result = callResult.body();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    public AnswerResult getGoogleAnswerResult(String questionPhrase, String languageCode, String location) {
        AnswerResult answerResult = null;
        // The three arguments are packed into one GoogleAnswerRequest object, which the Gson
        // converter sends as the request body.
        Call<AnswerResult> call = actionsApi.getGoogleAnswerResult(new GoogleAnswerRequest(questionPhrase, languageCode, location));
        try {
            Response<AnswerResult> callResult = call.execute();
            if (callResult.body() != null) {
                answerResult = callResult.body();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return answerResult;
    }


    /**
     * Returns null on an IOException or an empty or non-2xx response, so callers cannot tell a
     * rejected login from a failed connection.
     */
    public LoginResponse getLoginResponse(String email, String password) {
        LoginResponse result = null;
        Call<LoginResponse> call = accountApi.login(new LoginRequest(email, password));
        try {
            Response<LoginResponse> callResponse = call.execute();
            if (callResponse.body() != null) {
                result = callResponse.body();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    public RegisterResponse getRegisterResponse(String email, String password, String userName) {
        RegisterResponse result = null;
        // The email, password and user name travel together in one RegisterRequest body.
        Call<RegisterResponse> call = accountApi.register(new RegisterRequest(email, password, userName));
        try {
            Response<RegisterResponse> callResponse = call.execute();
            if (callResponse.body() != null) {
                result = callResponse.body();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    public List<CustomActionData> getCustomActions(int userId) {
        List<CustomActionData> results = new ArrayList<>();
        // userId is passed unchanged to the actions endpoint, and the server's list is returned as
        // is.
        Call<List<CustomActionData>> call = actionsApi.getCustomActionData(userId);
        try {
            Response<List<CustomActionData>> callResult = call.execute();
            if (callResult.body() != null) {
                results = callResult.body();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return results;
    }

    public SettingsData getSettings(String accessToken) {
        SettingsData result = null;
        // The access token is handed to the account API exactly as received, with nothing added to
        // or checked on it here.
        Call<SettingsData> call = accountApi.getSettings(accessToken);
        try {
            Response<SettingsData> callResult = call.execute();
            if (callResult.body() != null) {
                result = callResult.body();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * False when the request fails or the server does not take the settings.
     */
    public boolean updateSettings(SettingsData settings) {
        // Success here means an HTTP status from 200 to 299. The SettingsData the server sends
        // back is never read.
        Call<SettingsData> call = accountApi.updateSettings(settings);
        try {
            Response<SettingsData> callResult = call.execute();
            return callResult.isSuccessful();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sends the whole request object to the AI server. It returns the parsed reply, or null on an
     * IOException or a missing body.
     */
    public AiServerResponseData getServerResponse(AiServerRequestData aiServerRequestData) {
        AiServerResponseData result = null;
        Call<AiServerResponseData> call = aiServerAPI.getServerResponse(aiServerRequestData);
        try {
            Response<AiServerResponseData> callResult = call.execute();
            if (callResult.body() != null) {
                result = callResult.body();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }
}

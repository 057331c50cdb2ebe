/*
 * Builds typed request packets for the AI server and exchanges them through one path. Each public
 * method fills a request with an op code and, in most cases, the user id from AppSettings.
 * getPacket then serializes it to JSON, wraps it with the API key and sends it through
 * ApiConnector. A successful reply's packet string is parsed into the expected response class, and
 * any failure yields null. Callers share one lazily created instance obtained from get().
 */
package com.zennoria._external.api.ai_server;

import android.content.Context;
import android.location.Location;

import com.zennoria._external.api.ApiConnector;
import com.zennoria._external.api.actions.AnswerResult;
import com.zennoria._external.api.ai_server.packets.OpCodes;
import com.zennoria._external.api.ai_server.packets.PacketHeader;
import com.zennoria._external.api.ai_server.packets.ReqInfoQuestionPacket;
import com.zennoria._external.api.ai_server.packets.ReqPredictionPacket;
import com.zennoria._external.api.ai_server.packets.ReqSaveCrashErrorPacket;
import com.zennoria._external.api.ai_server.packets.ReqSaveSearchResultPacket;
import com.zennoria._external.api.ai_server.packets.ReqSentimentAnalysisPacket;
import com.zennoria._external.api.ai_server.packets.ResDefault;
import com.zennoria._external.api.ai_server.packets.ResInfoQuestionPacket;
import com.zennoria._external.api.ai_server.packets.ResPredictionPacket;
import com.zennoria._external.api.ai_server.packets.ResSentimentAnalysisPacket;
import com.zennoria.assistant.location.LocationManager;
import com.zennoria.settings.AppSettings;

public class Server {

    private static Server instance;

    /**
     * Creates the instance on the first call and returns that same object afterwards. Server keeps
     * no other fields, so every call behaves alike.
     */
    public static Server get() {
        if (instance == null) {
            instance = new Server();
        }
        return instance;
    }

    //Obtain a packet from Ai server
    private <T extends PacketHeader> T getPacket(PacketHeader packetHeader, Class<T> clazz) {
        // Every request carries the API key, and the packet travels as a JSON string nested inside
        // this outer body rather than as separate fields.
        AiServerRequestData requestData = new AiServerRequestData();
        requestData.setApi_key(AppSettings.API_KEY);
        requestData.setPacket(packetHeader.toJsonString());
        AiServerResponseData responseData = ApiConnector.get().getServerResponse(requestData);
        // Null is returned both when ApiConnector gives no response and when the server reports
        // success false. Callers cannot tell these apart and must null-check the result.
        if (responseData != null && responseData.success) {
            return PacketHeader.fromJsonString(responseData.packet, clazz);
        }
        return null;
    }

    //Send an action packet to ai server
    private ResDefault sendPacket(PacketHeader packetHeader) {
        // Parses the reply as ResDefault for packets that only trigger a server action. Both
        // callers below ignore the returned value.
        return getPacket(packetHeader, ResDefault.class);
    }

    //Get ai Sentiment Analysis Packet
    public ResSentimentAnalysisPacket getSentimentAnalysisPacket(String text, String languageIso) {

        ReqSentimentAnalysisPacket reqSentimentAnalysisPacket = new ReqSentimentAnalysisPacket();
        reqSentimentAnalysisPacket.setUserId(AppSettings.UserId);
        reqSentimentAnalysisPacket.setOpCode(OpCodes.REQ_SENTIMENT_ANALYSIS);
        reqSentimentAnalysisPacket.setLanguageIso(languageIso);
        reqSentimentAnalysisPacket.setText(text);

        // For example, text "great day" with languageIso "en" yields a REQ_SENTIMENT_ANALYSIS
        // packet tagged with AppSettings.UserId. The result is null if the exchange fails.
        return getPacket(reqSentimentAnalysisPacket, ResSentimentAnalysisPacket.class);

    }

    //Get ai information question packet
    public ResInfoQuestionPacket getInfoQuestionPacket(String message, String languageIso, Context context) {
        //Get device location
        double longitude = 0;
        // Without a device location both coordinates stay 0, so the server receives latitude 0 and
        // longitude 0 rather than missing values.
        double latitude = 0;
        Location location = LocationManager.getDeviceLocation(context);
        if (location != null) {
            longitude = location.getLongitude();
            latitude = location.getLatitude();
            LocationManager.getCityName(context, longitude, latitude);
        }

        ReqInfoQuestionPacket reqInfoQuestionPacket = new ReqInfoQuestionPacket();
        reqInfoQuestionPacket.setUserId(AppSettings.UserId);
        reqInfoQuestionPacket.setOpCode(OpCodes.REQ_INFO_QUESTION);
        reqInfoQuestionPacket.setLanguageIso(languageIso);
        reqInfoQuestionPacket.setLatitude(latitude);
        reqInfoQuestionPacket.setLongitude(longitude);
        reqInfoQuestionPacket.setMessage(message);

        return getPacket(reqInfoQuestionPacket, ResInfoQuestionPacket.class);
    }

    public ResPredictionPacket getPredictionPacket(String message, String languageIso) {

        // Unlike the other request builders, this one sets no user id, so the prediction request
        // is not tied to AppSettings.UserId.
        ReqPredictionPacket reqPredictionPacket = new ReqPredictionPacket();
        reqPredictionPacket.setOpCode(OpCodes.REQ_PREDICTION);
        reqPredictionPacket.setLanguageIso(languageIso);
        reqPredictionPacket.setMessage(message);

        return getPacket(reqPredictionPacket, ResPredictionPacket.class);
    }

    public void sendSaveCrashErrorPacket(String stackTrace) {

        ReqSaveCrashErrorPacket saveCrashErrorPacket = new ReqSaveCrashErrorPacket();
        saveCrashErrorPacket.setOpCode(OpCodes.REQ_SAVE_CRASH_ERROR);
        saveCrashErrorPacket.setUserId(AppSettings.UserId);
        saveCrashErrorPacket.setStackTrace(stackTrace);

        // The server's reply is discarded, so a failed upload is not reported to the caller.
        sendPacket(saveCrashErrorPacket);
    }

    public void sendSaveSearchResult(String phrase, AnswerResult answerResult) {
        ReqSaveSearchResultPacket saveSearchResultPacket = new ReqSaveSearchResultPacket();
        saveSearchResultPacket.setOpCode(OpCodes.REQ_SAVE_SEARCH_RESULT);
        saveSearchResultPacket.setUserId(AppSettings.UserId);
        saveSearchResultPacket.setPhrase(phrase);
        // answerResult must be non-null. Its text and type are copied into the packet, while its
        // url is not sent.
        saveSearchResultPacket.setResult(answerResult.getResultText());
        saveSearchResultPacket.setType(answerResult.getType());
        // The language comes from the app-wide assistant setting because this method takes no
        // language argument.
        saveSearchResultPacket.setLanguageIso(AppSettings.AssistantLanguage);

        sendPacket(saveSearchResultPacket);
    }

}

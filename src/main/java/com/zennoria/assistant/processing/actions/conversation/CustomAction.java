/*
 * Answers a configured custom action in one of two ways. When its type is "direct", the reply is
 * the stored default message. Otherwise the user's message goes to the configured endpoint as a
 * query parameter, and the reply is the JSON string that comes back. process stores the reply, and
 * executionMessage returns it later, so process must run first. The HTTP request is synchronous,
 * so process blocks its thread until the response arrives or fails.
 */
package com.zennoria.assistant.processing.actions.conversation;

import android.content.Context;

import com.google.gson.Gson;
import com.zennoria._external.api.actions.CustomActionData;
import com.zennoria.assistant.processing.actions.Action;

import java.net.URLEncoder;
import java.util.Objects;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class CustomAction extends Action {

    private String resultMessage;
    private final CustomActionData customActionData;

    public CustomAction(CustomActionData customActionData){
        this.customActionData = customActionData;
    }

    @Override
    protected void initDictionaries() {

    }

    @Override
    public void init() {

    }

    @Override
    public void process(String message, Context appContext) {
        // Any type other than exactly "direct" takes the HTTP path below.
        if (customActionData.getType().equals("direct")) {
            this.resultMessage = customActionData.defaultMessage;
        } else {
            OkHttpClient client = new OkHttpClient();
            // The message is passed as a query parameter, so it must be URL-encoded
            String query;
            try {
                query = URLEncoder.encode(message, "UTF-8");
            } catch (Exception e) {
                // If encoding throws, the raw, unencoded message is put into the URL.
                query = message;
            }
            // Adds the query as one more parameter when the base URL already has some. For
            // example, "/ask?lang=en" becomes "/ask?lang=en&query=hi+there", and "/ask" becomes
            // "/ask?query=hi+there".
            String apiURL = customActionData.messageApiURL.contains("?")
                    ? String.format("%s&query=%s", customActionData.messageApiURL, query)
                    : String.format("%s?query=%s", customActionData.messageApiURL, query);

            Request request = new Request.Builder()
                    .url(apiURL)
                    .build();

            // Try-with-resources closes the response. The body must be a JSON string literal: a
            // body of "\"Done\"" yields Done. A JSON object, a missing body or a network failure
            // all land in the catch.
            try (Response response = client.newCall(request).execute()) {
                this.resultMessage = new Gson().fromJson(Objects.requireNonNull(response.body()).string(), String.class);
            } catch (Exception e){
                e.printStackTrace();
                // For an action named Weather, this gives "Weather - Error: String message
                // expected".
                this.resultMessage = String.format("%s - Error: String message expected", customActionData.actionName);
            }
        }
    }

    @Override
    public boolean canExecute() {
        return true;
    }

    @Override
    public void execute(Context context) {

    }

    @Override
    public String executionMessage() {
        return resultMessage;
    }

    @Override
    public String intentName() {
        return customActionData.actionName;
    }
}

package com.zennoria.assistant.apps.media;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zennoria._external.api.ApiConnector;
import com.zennoria._external.api.actions.YoutubeSearchResult;

import java.util.List;

/**
 * Searches through the API connector and opens results in the YouTube app by video id.
 */
public class Youtube extends MediaApp {

    public static final String AppName = "Youtube";

    public static final String PackageName = "com.google.android.youtube";

    /**
     * Static, so a new instance from getInstance keeps the previous search and position.
     */
    private static List<YoutubeSearchResult> results;

    private static int currentResultIndex;

    public Youtube(Context context) {
        super(context);
    }

    @Override
    public void init() {
    }

    @Override
    public void executeSearchQuery(String searchQuery) {
        this.searchQuery = searchQuery;
        // Each search restarts navigation at the first result.
        results = ApiConnector.get().getYoutubeVideoResults(this.searchQuery);
        currentResultIndex = 0;
    }

    @Override
    public boolean foundMedia() {
        return results != null && results.size() > 0;
    }

    /**
     * Opens the current result, the first one right after a search; call only when foundMedia()
     * is true.
     */
    @Override
    public void playFromUri() {
        openResult(currentResultIndex);
    }

    @Override
    public void nextResult() {
        // Stops at the last result without wrapping.
        if (results != null && results.size() > 0 && currentResultIndex < results.size() - 1) {
            currentResultIndex += 1;
            openResult(currentResultIndex);
        }
    }

    @Override
    public void previousResult() {
        // Stops at the first result; at index 0 nothing is launched.
        if (results != null && results.size() > 0 && currentResultIndex > 0) {
            currentResultIndex -= 1;
            openResult(currentResultIndex);
        }
    }

    private void openResult(int index) {
        String url = String.format("https://www.youtube.com/watch?v=%s", results.get(index).videoId);

        // setPackage limits the view intent to YouTube; NEW_TASK is needed because context may not
        // be an Activity.
        Intent intent = new Intent(Intent.ACTION_VIEW).setPackage(PackageName);
        intent.setData(Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public String getAppName() {
        return AppName;
    }

    @Override
    public String getPackageName() {
        return PackageName;
    }
}

package com.zennoria._external.api.actions;

/**
 * One video found by the youtube search.
 */
public class YoutubeSearchResult {
    public String videoId;
}

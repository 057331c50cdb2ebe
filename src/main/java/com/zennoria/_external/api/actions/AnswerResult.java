/*
 * Represents one answer returned by the answer lookup endpoint as a type tag, the answer text and
 * a source URL. The string constants list type tags, and Server copies type and text into a saved
 * search result.
 */
package com.zennoria._external.api.actions;

public class AnswerResult {
    /**
     * Values that the type field is expected to hold. Nothing in this class checks that type is
     * one of them, so any string is accepted.
     */
    public static final String DIRECT_ANSWER = "DIRECT_ANSWER";
    public static final String EXCHANGE_RATE = "EXCHANGE_RATE";
    public static final String DATE_OF_BIRTH = "DATE_OF_BIRTH";
    public static final String PLACE_OF_BIRTH = "PLACE_OF_BIRTH";
    public static final String DATE_OF_DEATH = "DATE_OF_DEATH";
    public static final String PLACE_OF_DEATH = "PLACE_OF_DEATH";
    public static final String DATE_PLACE_BIRTH = "DATE_PLACE_BIRTH";
    public static final String DATE_PLACE_DEATH = "DATE_PLACE_DEATH";
    public static final String RECENT = "RECENT";
    public static final String POPULATION = "POPULATION";
    public static final String CALCULATION = "CALCULATION";
    public static final String DESCRIPTION = "DESCRIPTION";
    public static final String WEATHER = "WEATHER";
    public static final String RESULT_DATE = "RESULT_DATE";
    public static final String MOVIES = "MOVIES";
    public static final String FILM_RELEASE_DATE = "FILM_RELEASE_DATE";
    public static final String CHILDREN = "CHILDREN";
    public static final String ALBUMS = "ALBUMS";
    public static final String PARENTS = "PARENTS";
    public static final String BOOKS = "BOOKS";
    public static final String QUOTES = "QUOTES";
    public static final String OVERVIEW_DESCRIPTION = "OVERVIEW_DESCRIPTION";
    public static final String STOCKS = "STOCKS";

    /**
     * This no-argument form leaves type, resultText and url null. It allows an empty instance to
     * be created and then filled field by field.
     */
    public AnswerResult() {
    }

    /**
     * Builds a result locally in one step. For example, new AnswerResult(WEATHER, text, null)
     * yields an answer with no source link.
     */
    public AnswerResult(String type, String resultText, String url) {
        this.type = type;
        this.resultText = resultText;
        this.url = url;
    }

    public String type;
    public String resultText;
    public String url;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getResultText() {
        return resultText;
    }

    public void setResultText(String resultText) {
        this.resultText = resultText;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}

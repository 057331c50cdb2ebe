/*
 * Request body for the answer lookup, bundling page HTML, a language code and the page URL.
 */
package com.zennoria._external.api.actions;

public class GoogleAnswerRequest {
    public String htmlstring;
    public String languageIso;
    public String url;

    /**
     * This is the only constructor, so every instance is built with all three values given at
     * once.
     */
    public GoogleAnswerRequest(String htmlstring, String languageIso, String url) {
        this.htmlstring = htmlstring;
        this.languageIso = languageIso;
        this.url = url;
    }

    /**
     * The accessor is named getHtmlString, while the field it reads is htmlstring.
     */
    public String getHtmlString() {
        return htmlstring;
    }

    public void setHtmlString(String htmlstring) {
        this.htmlstring = htmlstring;
    }

    public String getLanguageIso() {
        return languageIso;
    }

    public void setLanguageIso(String languageIso) {
        this.languageIso = languageIso;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}

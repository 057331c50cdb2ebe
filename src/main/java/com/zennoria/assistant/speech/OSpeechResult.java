/*
 * Holds one recognition outcome in final fields: the text, when it was made, and whether the text
 * is an error message; onResults compares the times to drop duplicates.
 */
package com.zennoria.assistant.speech;

import java.util.Date;

public class OSpeechResult {
    private final String text;
    private final boolean isError;
    private final Date dateTime;

    public OSpeechResult(String text, Date dateTime, boolean isError) {
        this.text = text;
        this.dateTime = dateTime;
        this.isError = isError;
    }

    public String getText() {
        return text;
    }

    public boolean isError() {
        return isError;
    }

    public Date getDateTime() {
        return dateTime;
    }
}

/*
 * Holds the table and column names that DatabaseHelper's queries use for stored intent phrases;
 * the private constructor keeps it from being instantiated.
 */
package com.zennoria.database;

import android.provider.BaseColumns;

public class IntentPhraseReaderContract {
    private IntentPhraseReaderContract(){}

    /* Inner class that defines the table contents */
    public static class IntentPhraseEntry implements BaseColumns {
        public static final String TABLE_NAME = "intent_phrases";
        public static final String COLUMN_NAME_INTENT_NAME = "intentName";
        public static final String COLUMN_NAME_LANGUAGE_ISO = "languageISO";
        public static final String COLUMN_NAME_PHRASE = "phrase";
    }
}

package com.zennoria.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zennoria._external.api.actions.IntentPhraseResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static String DB_PATH = "";
    private static final String DB_NAME = "intents.db";
    private SQLiteDatabase mDataBase;
    private final Context mContext;
    private boolean mNeedUpdate = false;
    private static final int DB_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);

        DB_PATH = context.getApplicationInfo().dataDir + "/databases/";
        mContext = context;

        copyDataBase();
        this.getReadableDatabase();
    }

    public void updateDataBase() throws IOException {
        if (mNeedUpdate) {
            File dbFile = new File(DB_PATH + DB_NAME);
            if (dbFile.exists()) dbFile.delete();

            copyDataBase();
            mNeedUpdate = false;
        }
    }

    private boolean checkDataBase() {
        File dbFile = new File(DB_PATH + DB_NAME);
        return dbFile.exists();
    }

    private void copyDataBase() {
        if (!checkDataBase()) {
            this.getReadableDatabase();
            this.close();
            try {
                copyDBFile();
            } catch (IOException mIOException) {
                throw new Error("ErrorCopyingDataBase");
            }
        }
    }

    private void copyDBFile() throws IOException {
        InputStream mInput = mContext.getAssets().open(DB_NAME);
        OutputStream mOutput = new FileOutputStream(DB_PATH + DB_NAME);
        byte[] mBuffer = new byte[1024];
        int mLength;
        while ((mLength = mInput.read(mBuffer)) > 0)
            mOutput.write(mBuffer, 0, mLength);
        mOutput.flush();
        mOutput.close();
        mInput.close();
    }

    public void openDataBase() throws SQLException {
        String mPath = DB_PATH + DB_NAME;
        mDataBase = SQLiteDatabase.openDatabase(mPath, null, SQLiteDatabase.CREATE_IF_NECESSARY);
    }

    @Override
    public synchronized void close() {
        if (mDataBase != null)
            mDataBase.close();

        super.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion > oldVersion)
            mNeedUpdate = true;
    }

    //#region ZennoriaAssistant db methods

    /**
     * Retrieves all intents - phrases from the local device database.
     *
     * @return All intent phrases stored in the database, grouped by intent name and language.
     */
    public HashMap<String, HashMap<String, List<String>>> getAllIntentPhrases() {
        openDataBase();

        try {
            updateDataBase();
        } catch (IOException mIOException) {
            throw new Error("UnableToUpdateDatabase");
        }

        // The handle openDataBase opened is closed before the helper's own replaces it.
        mDataBase.close();
        mDataBase = this.getWritableDatabase();

        String[] projection = {
                IntentPhraseReaderContract.IntentPhraseEntry.COLUMN_NAME_INTENT_NAME,
                IntentPhraseReaderContract.IntentPhraseEntry.COLUMN_NAME_LANGUAGE_ISO,
                IntentPhraseReaderContract.IntentPhraseEntry.COLUMN_NAME_PHRASE
        };
        String sortOrder = IntentPhraseReaderContract.IntentPhraseEntry.COLUMN_NAME_PHRASE + " DESC";
        Cursor cursor = mDataBase.query(
                IntentPhraseReaderContract.IntentPhraseEntry.TABLE_NAME,   // The table to query
                projection,             // The array of columns to return (pass null to get all)
                null,              // The columns for the WHERE clause
                null,          // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                sortOrder               // The sort order
        );

        HashMap<String, HashMap<String, List<String>>> intents = new HashMap<String, HashMap<String, List<String>>>();

        while (cursor.moveToNext()) {
            String intentName = cursor.getString(cursor.getColumnIndexOrThrow(IntentPhraseReaderContract.IntentPhraseEntry.COLUMN_NAME_INTENT_NAME));
            String languageISO = cursor.getString(cursor.getColumnIndexOrThrow(IntentPhraseReaderContract.IntentPhraseEntry.COLUMN_NAME_LANGUAGE_ISO));
            String phrase = cursor.getString(cursor.getColumnIndexOrThrow(IntentPhraseReaderContract.IntentPhraseEntry.COLUMN_NAME_PHRASE));

            if (!intents.containsKey(intentName))
                intents.put(intentName, new HashMap<String, List<String>>());

            if (!intents.get(intentName).containsKey(languageISO))
                intents.get(intentName).put(languageISO, new ArrayList<String>());

            intents.get(intentName).get(languageISO).add(phrase);
        }

        cursor.close();

        this.close();

        return intents;
    }

    /**
     * Checks whether an intent phrase exist in the database.
     *
     * @param intentName  Name of the intent the phrase belongs to.
     * @param languageISO Language of the phrase.
     * @param phrase      User defined phrase.
     * @return Returns true if the given phrase exists in the database with the
     * given parameters, false if it does not.
     */
    @SuppressLint("Recycle")
    public boolean existsPhrase(String intentName, String languageISO, String phrase) {
        Cursor cursor = null;

        try {
            openDataBase();
            mDataBase.close();
            mDataBase = this.getReadableDatabase();
            String sql = String.format("select count(*) from %s where intentName = ? AND languageISO = ? AND phrase = ?", IntentPhraseReaderContract.IntentPhraseEntry.TABLE_NAME);
            String[] selectionArgs = new String[]{intentName, languageISO, phrase};
            cursor = mDataBase.rawQuery(sql, selectionArgs);

            if (!cursor.moveToFirst())
                return false;

            return cursor.getInt(0) != 0;
        } finally {
            if (cursor != null)
                cursor.close();

            this.close();
        }
    }

    /**
     * Inserts all the new intent phrases to the local database.
     *
     * @param intentPhraseResults New intent phrases to be inserted to
     *                            the local device database.
     */
    public void updateIntentsDB(List<IntentPhraseResult> intentPhraseResults) {
        for (IntentPhraseResult result : intentPhraseResults) {
            if (!existsPhrase(result.intentName, result.languageIso, result.phrase)) {
                try {
                    openDataBase();
                    mDataBase.close();
                    mDataBase = this.getWritableDatabase();
                    ContentValues values = new ContentValues();
                    values.put(IntentPhraseReaderContract.IntentPhraseEntry.COLUMN_NAME_INTENT_NAME, result.intentName);
                    values.put(IntentPhraseReaderContract.IntentPhraseEntry.COLUMN_NAME_LANGUAGE_ISO, result.languageIso);
                    values.put(IntentPhraseReaderContract.IntentPhraseEntry.COLUMN_NAME_PHRASE, result.phrase);

                    mDataBase.insert(IntentPhraseReaderContract.IntentPhraseEntry.TABLE_NAME, null, values);
                } finally {
                    this.close();
                }
            }
        }
    }

    /**
     * Deletes the given intent phrases from the local database.
     *
     * @param intentPhraseResults Intent phrases that will be removed from
     *                            the local database.
     */
    public void removeFromIntentsDB(List<IntentPhraseResult> intentPhraseResults) {
        for (IntentPhraseResult intentPhraseResult : intentPhraseResults) {
            try {
                openDataBase();
                mDataBase.close();
                mDataBase = this.getWritableDatabase();

                String selection = IntentPhraseReaderContract.IntentPhraseEntry.COLUMN_NAME_INTENT_NAME + " = ? AND " +
                        IntentPhraseReaderContract.IntentPhraseEntry.COLUMN_NAME_LANGUAGE_ISO + " = ? AND " +
                        IntentPhraseReaderContract.IntentPhraseEntry.COLUMN_NAME_PHRASE + " = ?";
                String[] selectionArgs = new String[]{
                        intentPhraseResult.intentName,
                        intentPhraseResult.languageIso,
                        intentPhraseResult.phrase
                };
                // Issue SQL statement.
                mDataBase.delete(IntentPhraseReaderContract.IntentPhraseEntry.TABLE_NAME, selection, selectionArgs);
            } finally {
                this.close();
            }
        }
    }

    //#endregion

}

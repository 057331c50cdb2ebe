package com.zennoria;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Telephony;

import java.util.List;

import org.robolectric.Robolectric;

/**
 * The phone's contacts, call log and SMS inbox, served at the system providers' authorities. The
 * rows live in an in-memory SQLite database; the app's projection, selection and sort order are
 * applied to them as given.
 */
public class PhoneData extends ContentProvider {
    private static SQLiteDatabase db;

    /**
     * An empty phone book, call log and inbox; call once per test before adding rows.
     */
    public static void install() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, lookup TEXT, display_name TEXT)");
        db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, contact_id INTEGER, data1 TEXT)");
        db.execSQL("CREATE VIEW phone_lookup AS SELECT display_name, data1 FROM contacts"
                + " JOIN phones ON contact_id = contacts._id");
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, name TEXT, numberlabel TEXT, type INTEGER, date INTEGER)");
        db.execSQL("CREATE TABLE inbox (_id INTEGER PRIMARY KEY, address TEXT, body TEXT, date INTEGER, read INTEGER)");
        for (String authority : new String[]{ContactsContract.AUTHORITY, CallLog.AUTHORITY,
                Telephony.Sms.Inbox.CONTENT_URI.getAuthority()}) {
            Robolectric.setupContentProvider(PhoneData.class, authority);
        }
    }

    /**
     * A contact with the given phone numbers, none for a contact without a number.
     */
    public static void contact(String name, String... numbers) {
        ContentValues values = new ContentValues();
        values.put("lookup", name);
        values.put("display_name", name);
        long id = db.insert("contacts", null, values);
        for (String number : numbers) {
            db.execSQL("INSERT INTO phones (contact_id, data1) VALUES (?, ?)", new Object[]{id, number});
        }
    }

    /**
     * A call log entry: the cached contact name, a CallLog.Calls type and the time in ms.
     */
    public static void call(String name, int type, long date) {
        db.execSQL("INSERT INTO calls (name, type, date) VALUES (?, ?, ?)", new Object[]{name, type, date});
    }

    public static void sms(String address, String body, long date, boolean read) {
        db.execSQL("INSERT INTO inbox (address, body, date, read) VALUES (?, ?, ?, ?)",
                new Object[]{address, body, date, read ? 1 : 0});
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        switch (uri.getAuthority() + "/" + path.get(0)) {
            case ContactsContract.AUTHORITY + "/contacts":
                // contacts/filter/<name>: display names containing the name, in any case.
                return db.query("contacts", projection, "display_name LIKE ?",
                        new String[]{"%" + path.get(2) + "%"}, null, null, sortOrder);
            case ContactsContract.AUTHORITY + "/data":
                return db.query("phones", projection, selection, selectionArgs, null, null, sortOrder);
            case ContactsContract.AUTHORITY + "/phone_lookup":
                return db.query("phone_lookup", projection, "data1 = ?", new String[]{path.get(1)},
                        null, null, sortOrder);
            case CallLog.AUTHORITY + "/calls":
                return db.query("calls", projection, selection, selectionArgs, null, null, sortOrder);
            case "sms/inbox":
                return db.query("inbox", projection, selection, selectionArgs, null, null, sortOrder);
            default:
                throw new IllegalArgumentException(uri.toString());
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}

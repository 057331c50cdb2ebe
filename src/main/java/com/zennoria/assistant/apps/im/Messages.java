/*
 * Sends SMS and reads the SMS inbox. sendMessage hands the text straight to the default
 * SmsManager. getLastMessages queries the inbox provider sorted newest first and reads rows until
 * it has limit messages or runs out. Each sender number is turned into a display name through
 * Phone.getContactNameByPhoneNumber, and the cursor is closed once reading ends.
 */
package com.zennoria.assistant.apps.im;

import android.content.Context;
import android.database.Cursor;
import android.provider.Telephony;
import android.telephony.SmsManager;

import com.zennoria.assistant.phone.Phone;

import java.util.ArrayList;
import java.util.Date;

/**
 * The phone's SMS app: reads the SMS inbox and sends SMS through SmsManager.
 */
public class Messages extends MessagingApp {

    public static final String AppName = "Messages";

    public static final String PackageName = "com.google.android.apps.messaging";

    public Messages(Context context) {
        super(context);
    }

    /**
     * contact is the phone number the SMS goes to.
     */
    @Override
    public void sendMessage(String contact, String message) {
        SmsManager smsManager = SmsManager.getDefault();
        // The null arguments mean the default service centre is used and no sent or delivery
        // PendingIntents are given, so no send result is reported back here.
        smsManager.sendTextMessage(contact, null, message, null, null);
    }

    /**
     * Returns at most limit inbox messages, newest first; the contact name falls back to the
     * sender's number when no contact matches it.
     */
    @Override
    public ArrayList<Message> getLastMessages(int limit) {
        ArrayList<Message> messages = new ArrayList<>();

        // Only the four columns read in the loop are requested.
        String[] projection = {
                Telephony.Sms.Inbox.ADDRESS,
                Telephony.Sms.Inbox.BODY,
                Telephony.Sms.Inbox.DATE,
                Telephony.Sms.Inbox.READ
        };
        // Sorting by DATE DESC is what makes the first rows the newest. The query can return null,
        // which yields an empty list.
        Cursor cursor = context.getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI,
                projection, null, null, Telephony.Sms.Inbox.DATE + " DESC");

        if (cursor != null) {
            // The size check comes before moveToNext, so no further row is fetched once the limit
            // is reached. For example, limit 3 over 10 inbox rows gives the 3 newest, and a limit
            // of 0 or less gives an empty list.
            while (messages.size() < limit && cursor.moveToNext()) {
                String address = cursor.getString(cursor.getColumnIndex(Telephony.Sms.Inbox.ADDRESS));
                String body = cursor.getString(cursor.getColumnIndex(Telephony.Sms.Inbox.BODY));
                long date = cursor.getLong(cursor.getColumnIndex(Telephony.Sms.Inbox.DATE));
                // READ is stored as an integer flag, so any nonzero value counts as seen.
                boolean read = cursor.getInt(cursor.getColumnIndex(Telephony.Sms.Inbox.READ)) != 0;

                messages.add(new Message(Phone.getContactNameByPhoneNumber(address, context), body,
                        new Date(date), read));
            }

            cursor.close();
        }

        return messages;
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

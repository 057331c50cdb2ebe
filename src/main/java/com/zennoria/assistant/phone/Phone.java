/*
 * Static helpers that read the Android contacts and call log providers through the
 * ContentResolver. Contact ids found by name can be passed to the phone-number lookup to reach a
 * contact's numbers. Each method opens and closes its own cursor. When the provider returns no
 * cursor, the collection methods return an empty result, while the name lookup returns null.
 */
package com.zennoria.assistant.phone;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.format.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class Phone
{


    // Get the contact ids by name
    public static HashMap<String, String> getContactIdsByName(String name, Context context) {


        String[] projection ={
            ContactsContract.Contacts._ID,
            ContactsContract.Contacts.LOOKUP_KEY,
            ContactsContract.Contacts.DISPLAY_NAME
        };
        // The name is URI-encoded so spaces or slashes stay one path segment, and the provider's
        // filter URI does the name matching.
        Uri contactUri =
                Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(name));


        // Query and loop for every contact matching the name
        HashMap<String, String> contactNameData = new HashMap<>();
        Cursor contactsCursor = context.getContentResolver().query(contactUri, projection, null,
                null, null);

        if (contactsCursor != null) {

            while (contactsCursor != null && contactsCursor.moveToNext()) {

                int idIndex = contactsCursor.getColumnIndex(ContactsContract.Contacts._ID);
                int nameIndex = contactsCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);

                // getColumnIndex returns -1 for a missing column, so such rows are skipped instead
                // of failing in getString.
                if (idIndex < 0 || nameIndex < 0) {

                    continue;
                }

                String id = contactsCursor.getString(idIndex);
                String displayName = contactsCursor.getString(nameIndex);

                // Keyed by contact id, so each contact appears once; the returned HashMap does not
                // keep the cursor's row order.
                contactNameData.put(id, displayName);
            }

            contactsCursor.close();
        }

        return contactNameData;
    }


    // Get phone numbers by id
    public static ArrayList<String> getPhoneNumbersByContactId(String id, Context context) {


        // Query and loop for every phone number of the contact
        ArrayList<String> phoneNumbers = new ArrayList<>();
        // A null projection returns every column, and the id is bound through the ? placeholder
        // instead of being spliced into the selection.
        Cursor phones = context.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                new String[]{id}, null);

        if (phones != null) {

            while (phones.moveToNext()) {

                // Each matching data row holds one number, so a contact with two numbers yields
                // two entries.
                phoneNumbers.add(phones.getString(phones.getColumnIndex(
                        ContactsContract.CommonDataKinds.Phone.NUMBER)));
            }

            phones.close();
        }

        return phoneNumbers;
    }


    // Get the contact name by a phone number
    public static String getContactNameByPhoneNumber(String phoneNumber, Context context) {


        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber));
        String[] projection = new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME};
        Cursor cursor = context.getContentResolver().query(uri,projection,null,null,
                null);


        // A null cursor gives null, but a query that finds no match falls through and returns the
        // number itself.
        if(cursor == null) {

            return null;

        } else {

            String contactName = null;

            if(cursor.moveToFirst()) {

                int columnIndex = cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);

                if (columnIndex >= 0) {

                    contactName = cursor.getString(columnIndex);
                }
            }

            if(cursor != null && !cursor.isClosed()) {

                cursor.close();
            }

            // Falls back to the input, e.g. "12345" with no matching contact returns "12345", so
            // callers get a null result only when the query failed.
            return contactName != null ? contactName : phoneNumber;
        }
    }


    // Function that returns todays missed calls
    public static ArrayList<String> getTodaysMissedCalls(Context context) {


        Date since = new Date();
        // This covers the last 24 hours, not the calendar day.
        since.setTime(since.getTime() - DateUtils.DAY_IN_MILLIS);

        String[] projection = new String[] {CallLog.Calls.CACHED_NAME, CallLog.Calls
                .CACHED_NUMBER_LABEL, CallLog.Calls.TYPE};
        // The bound is in epoch milliseconds; with now at 90,000,000 the selection keeps missed
        // calls with DATE >= 3,600,000.
        String selection = CallLog.Calls.TYPE + "=" + CallLog.Calls.MISSED_TYPE + " AND " +
                CallLog.Calls.DATE + ">=" + since.getTime();
        ArrayList<String> missedCallsContactNames = new ArrayList<>();

        Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, projection,
                selection, null, null);

        if(cursor != null) {

            while(cursor.moveToNext()) {

                int columnIndex = cursor.getColumnIndex(CallLog.Calls.CACHED_NAME);

                if (columnIndex >= 0) {

                    // Each missed call adds one entry, so a repeat caller appears once per call;
                    // CACHED_NAME is null for numbers with no cached name, so the list can hold
                    // nulls.
                    missedCallsContactNames.add(cursor.getString(columnIndex));
                }
            }

            cursor.close();
        }

        return missedCallsContactNames;
    }
}

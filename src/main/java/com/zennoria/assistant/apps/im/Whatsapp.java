/*
 * Binds one messaging app to the shared messaging base by a fixed display name and package
 * identifier, which the two getters return; getLastMessages returns a new empty list for any
 * limit.
 */
package com.zennoria.assistant.apps.im;

import android.content.Context;

import java.util.ArrayList;

public class Whatsapp extends MessagingApp {

    public static final String AppName = "Whatsapp";

    public static final String PackageName = "com.whatsapp";

    public Whatsapp(Context context) {
        super(context);
    }

    @Override
    public void sendMessage(String contact, String message) {
    }

    @Override
    public ArrayList<Message> getLastMessages(int limit) {
        return new ArrayList<Message>();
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

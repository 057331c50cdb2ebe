/*
 * Base for messaging apps, with static factories that turn an app name or a package name into a
 * concrete subclass bound to the given context. getAppInstanceByName maps the name to its package
 * and hands off to getAppInstanceByPackageName, so both factories return null for input they do
 * not list.
 */
package com.zennoria.assistant.apps.im;

import android.content.Context;

import com.zennoria.assistant.apps.App;

import java.util.ArrayList;
import java.util.Date;

/**
 * Base for messaging apps: sends a message to a contact and reads the latest received messages.
 */
public abstract class MessagingApp extends App {

    public MessagingApp(Context context) {
        super(context);
    }

    public abstract void sendMessage(String contact, String message);

    public abstract ArrayList<Message> getLastMessages(int limit);

    public abstract String getAppName();

    public abstract String getPackageName();

    /**
     * Returns null for any package not listed here.
     */
    public static MessagingApp getAppInstanceByPackageName(String packageName, Context context) {
        // A switch on a String throws NullPointerException when packageName is null, rather than
        // returning null.
        switch (packageName) {
            case Whatsapp.PackageName:
                return new Whatsapp(context);
            case Messages.PackageName:
                return new Messages(context);
        }

        return null;
    }

    public static MessagingApp getAppInstanceByName(String appName, Context context) {
        String packageName;
        switch (appName) {
            case Whatsapp.AppName:
                packageName = Whatsapp.PackageName;
                break;
            case Messages.AppName:
                packageName = Messages.PackageName;
                break;
            // Any other name gets a package that matches no case in getAppInstanceByPackageName,
            // so the lookup below returns null.
            default:
                packageName = "";
                break;
        }

        // Delegating keeps the construction of each subclass in one place, so a new app is added
        // to both switches but built only there.
        return getAppInstanceByPackageName(packageName, context);
    }

    /**
     * One received message; date orders messages, seen tells whether it has been read.
     */
    public static class Message {
        public String contactName;
        public String message;
        public Date date;
        public boolean seen;

        public Message(String contactName, String message, Date date, boolean seen) {
            this.contactName = contactName;
            this.message = message;
            this.date = date;
            this.seen = seen;
        }
    }
}

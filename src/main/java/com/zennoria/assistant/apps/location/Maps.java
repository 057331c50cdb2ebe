package com.zennoria.assistant.apps.location;

import android.content.Context;

import java.util.Locale;

/**
 * Navigates in Google Maps through its google.navigation uri.
 */
public class Maps extends CarApp {

    public static final String AppName = "Maps";

    public static final String PackageName = "com.google.android.apps.maps";

    public Maps(Context context) {
        super(context);
    }

    @Override
    public String getNavigationUri(double latitude, double longitude) {
        // Locale.US keeps the decimal point a dot.
        return String.format(Locale.US, "google.navigation:q=%f,%f", latitude, longitude);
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

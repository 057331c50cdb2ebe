package com.zennoria.assistant.apps.location;

import android.content.Context;

import java.util.Locale;

/**
 * Navigates in Waze through its waze.com link with navigate=yes.
 */
public class Waze extends CarApp {

    public static final String AppName = "Waze";

    public static final String PackageName = "com.waze";

    public Waze(Context context) {
        super(context);
    }

    @Override
    public String getNavigationUri(double latitude, double longitude) {
        // Locale.US keeps the decimal point a dot.
        return String.format(Locale.US, "https://waze.com/ul?ll=%f,%f&navigate=yes", latitude, longitude);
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

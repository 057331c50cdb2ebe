package com.zennoria.assistant.apps.location;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;

import com.zennoria._external.api.ApiConnector;
import com.zennoria._external.api.actions.GeoLocationResult;
import com.zennoria.assistant.apps.App;
import com.zennoria.assistant.location.LocationManager;
import com.zennoria.settings.AppSettings;

import java.util.List;

/**
 * Base for navigation apps: finds a place through the API connector's geocoding and starts
 * turn-by-turn navigation to it in the app's package; subclasses supply the navigation uri.
 */
public abstract class CarApp extends App {

    /**
     * Shared by all instances and set by every factory call, so getInstance recreates the kind
     * created last; must equal an AppName constant.
     */
    protected static String lastCarAppName;

    protected List<GeoLocationResult> results;

    public CarApp(Context context) {
        super(context);
    }

    public abstract String getAppName();

    public abstract String getPackageName();

    /**
     * The uri that makes this app navigate to the given coordinates.
     */
    public abstract String getNavigationUri(double latitude, double longitude);

    /**
     * Returns null for any package not listed here; records the display name as a side effect.
     */
    public static CarApp getInstanceByPackageName(String packageName, Context context) {
        switch (packageName) {
            case Waze.PackageName:
                lastCarAppName = Waze.AppName;
                return new Waze(context);
            case Maps.PackageName:
                lastCarAppName = Maps.AppName;
                return new Maps(context);
        }

        return null;
    }

    public static CarApp getInstanceByName(String appName, Context context) {
        String packageName;
        switch (appName) {
            case Waze.AppName:
                packageName = Waze.PackageName;
                break;
            case Maps.AppName:
                packageName = Maps.PackageName;
                break;
            default:
                // An unknown name maps to an empty package, which resolves to null.
                packageName = "";
                break;
        }

        return getInstanceByPackageName(packageName, context);
    }

    public static CarApp getDefaultAppInstance(Context context) {
        String defaultApp = AppSettings.getDefaultNavigationApp(context);

        // On first use the Maps package is stored as the default, so later calls read it back
        // from settings.
        if (defaultApp == null || defaultApp.equals("")) {
            AppSettings.setDefaultNavigationApp(Maps.PackageName, context);
            defaultApp = Maps.PackageName;
        }

        return getInstanceByPackageName(defaultApp, context);
    }

    public static CarApp getInstance(Context context) {
        // Before any app has been created, fall back to the configured default.
        if (lastCarAppName == null || lastCarAppName.equals("")) {
            return getDefaultAppInstance(context);
        }

        return getInstanceByName(lastCarAppName, context);
    }

    /**
     * Searches near the device location, or near 0/0 when there is none.
     */
    public void executeSearchQuery(String searchQuery) {
        double latitude = 0;
        double longitude = 0;

        Location location = LocationManager.getDeviceLocation(context);
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }

        results = ApiConnector.get().getGeoLocationResults(searchQuery, latitude, longitude);
    }

    public boolean foundLocation() {
        return results != null && results.size() > 0;
    }

    /**
     * Navigates to the first result; call only when foundLocation() is true.
     */
    public void searchNavigate() {
        GeoLocationResult result = results.get(0);

        // setPackage limits the view intent to this app; NEW_TASK is needed because context may
        // not be an Activity.
        Intent intent = new Intent(Intent.ACTION_VIEW).setPackage(getPackageName());
        intent.setData(Uri.parse(getNavigationUri(result.latitude, result.longitude)));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}

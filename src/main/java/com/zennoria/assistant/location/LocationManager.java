/*
 * Static helpers for device location: reading the last known fix, launching the configured
 * navigation app, and reverse-geocoding coordinates to a city name. Failures are logged and become
 * a null result instead of being thrown.
 */
package com.zennoria.assistant.location;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;

import androidx.core.app.ActivityCompat;

import com.zennoria.assistant.apps.location.CarApp;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class LocationManager {

    public static Location getDeviceLocation(Context context) {
        Location location = null;
        try {
            android.location.LocationManager locationManager = (android.location.LocationManager) context.getSystemService(
                    Context.LOCATION_SERVICE);
            // Picks the best provider for default criteria; passing true limits the choice to
            // enabled providers.
            String locationProvider = locationManager.getBestProvider(new Criteria(),
                    true);

            // Only coarse permission is checked. Without it the method returns null and does not
            // ask for a fix.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                location = locationManager.getLastKnownLocation(locationProvider);
            }
        } catch (Exception e) {
            // Any exception is logged and the method returns null.
            e.printStackTrace();
        }

        return location;
    }

    public static void openNavigationApp(Context context) {
        Intent mapIntent = context
                .getPackageManager()
                .getLaunchIntentForPackage(
                        CarApp.getInstance(context)
                                .getPackageName()
                );

        // With no launcher intent for the package, the code falls back to a view intent bound to
        // that package. That intent can still resolve, or it throws ActivityNotFoundException
        // below.
        if (mapIntent == null) {
            mapIntent = new Intent(Intent.ACTION_VIEW);
            mapIntent.setPackage(CarApp.getInstance(context)
                    .getPackageName());
        }

        // Lets startActivity work from a context that is not an activity.
        mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(mapIntent);
        } catch (ActivityNotFoundException e) {
            // The navigation app is not installed.
            e.printStackTrace();
        }
    }

    public static String getLocationNameByLonLat(double longitude, double latitude) {
        // Implement
        return "";
    }

    public static String getCityName(Context context, double latitude, double longitude) {
        String city = null;
        try {
            Geocoder geocoder = new Geocoder(context,
                    Locale.getDefault());

            // Asks for at most one match; its locality becomes the result, which can itself be
            // null.
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
            // The geocoder gives null when it has no match or no backend service.
            if (addresses != null && addresses.size() > 0) {
                city = addresses
                        .get(0)
                        .getLocality();
            }
        } catch (IOException e) {
            // A network or I/O failure is logged and the city stays null.
            e.printStackTrace();
        }

        return city;
    }
}

package com.zennoria;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host part: the phone's geocoder, which names the city of the position the host gave the phone.
 */
@Implements(Geocoder.class)
public class PhoneGeocoder {
    public static String city = "Paris";

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> addresses = new ArrayList<>();
        Address address = new Address(Locale.getDefault());
        address.setLocality(city);
        addresses.add(address);
        return addresses;
    }
}

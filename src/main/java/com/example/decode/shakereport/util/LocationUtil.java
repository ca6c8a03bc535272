/*
 * Turns the device's best cached fix into one line of address text: the permission check comes
 * first, then the most accurate last-known location among enabled providers, then a single
 * geocoder lookup.
 */
package com.example.decode.shakereport.util;

import android.Manifest;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

public class LocationUtil {

    /**
     * The address of the last known location, when coarse location is granted; null when there
     * is no location or no address for it.
     */
    public static String getAddress(Context context) {
        if (!PermissionUtils.isPermissionGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            return null;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location location = null;
        // Only enabled providers are asked, and only for a cached fix; no new fix is requested.
        for (String provider : locationManager.getProviders(true)) {
            Location last = locationManager.getLastKnownLocation(provider);
            // A smaller accuracy radius wins: fixes of 30 m and 12 m keep the 12 m one, and on a
            // tie the earlier provider stays.
            if (last != null && (location == null || last.getAccuracy() < location.getAccuracy())) {
                location = last;
            }
        }
        if (location == null) {
            return null;
        }
        try {
            List<Address> addresses = new Geocoder(context, Locale.getDefault())
                    .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses == null || addresses.isEmpty()) {
                return null;
            }
            Address address = addresses.get(0);
            StringBuilder lines = new StringBuilder();
            // The bound is inclusive; an address with no lines has a max index of -1, so the
            // result is then an empty string, not null.
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                if (i > 0) lines.append(", ");
                lines.append(address.getAddressLine(i));
            }
            return lines.toString();
        } catch (IOException | SecurityException e) {
            Timber.d("getAddress: " + e);
            return null;
        }
    }
}

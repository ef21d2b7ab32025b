package com.library.vyom.location.utils;

import android.content.Context;

import com.library.vyom.location.models.Location;

public class MapperUtils {

    /**
     * Copies the platform location's latitude, longitude and accuracy into the library's {@link Location}.
     */
    public static Location convertGoogleLocationObjectToAppLocationObject(Context context, android.location.Location location) {
        return new Location(location.getLatitude(), location.getLongitude(), location.getAccuracy());
    }
}

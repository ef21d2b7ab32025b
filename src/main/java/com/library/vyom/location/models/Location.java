package com.library.vyom.location.models;

/**
 * The library's own location: latitude and longitude in degrees, accuracy in metres.
 */
public class Location {
    private double latitude;

    private double longitude;

    private float accuracy;

    public Location(double latitude, double longitude, float accuracy) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getAccuracy() {
        return accuracy;
    }
}

/*
 * Wraps the Google Play services fused location provider in RxJava streams of the library's
 * Location model. Each public method first checks that the app holds fine or coarse location
 * permission and, if it holds neither, returns an error stream instead of throwing. A one-time
 * request either reads the provider's cached last location or starts a high-accuracy update
 * request capped at one fix. A continuous request uses the same update path without the cap. Each
 * update request has its own callback and subject, and disposing the returned stream unregisters
 * that callback from the provider.
 */
package com.library.vyom.location.datasource;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.RequiresPermission;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.library.vyom.location.models.Location;
import com.library.vyom.location.utils.MapperUtils;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.annotations.NonNull;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.ReplaySubject;
import io.reactivex.subjects.Subject;

/**
 * Data source class to obtain location using Google Play Service's {@link FusedLocationProviderClient}.
 */
public class LocationGooglePlayServicesDataSource implements LocationDataSource {
    private PublishSubject<Location> locationPublishSubject;

    @NonNull
    private FusedLocationProviderClient fusedLocationProviderClient;

    @NonNull
    private Context context;

    public LocationGooglePlayServicesDataSource(@NonNull Context context) {
        this.locationPublishSubject = PublishSubject.create();
        // The application context is kept so that a long-lived data source does not hold on to an
        // Activity or another short-lived context passed in by the caller.
        this.context = context.getApplicationContext();
        this.fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context);
    }


    @Override
    @RequiresPermission(anyOf = {android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION})
    public Single<Location> getOneTimeLocation(LocationType locationType) {
        // The check fails only when neither permission is granted, so coarse permission alone is
        // enough to proceed.
        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return Single.error(new SecurityException("Location permission not granted. Please make sure app has access to either coarse or fine location."));
        }
        // A null locationType throws NullPointerException here. LAST_KNOWN uses the provider's
        // cached fix, and any other type asks for a fresh one.
        if (locationType.equals(LocationType.LAST_KNOWN)) {
            return getLastKnownLocationSingle();
        } else {
            // This requests 1000 ms desired and fastest intervals, high accuracy, 0 m displacement
            // and a 1000 ms max wait, and the request allows one update. take(1) completes after
            // the first location and disposes upstream, which removes the callback; singleOrError
            // then turns that single value into a success.
            return getLocationUpdatesOnce(1000, 1000, LocationRequest.PRIORITY_HIGH_ACCURACY, 0, 1000).take(1).singleOrError();
        }
    }

    @Override
    @RequiresPermission(anyOf = {android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION})
    public Observable<Location> getLocationUpdates(long desiredUpdateIntervalInMilliSeconds, long fastestUpdateIntervalInMilliSeconds, int priority, int smallestDisplacement, long maxWaitTime) {
        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return Observable.error(new SecurityException("Location permission not granted. Please make sure app has access to either coarse or fine location."));
        }
        // Passing onlyOnce as false gives a PublishSubject and no update cap, so the stream keeps
        // emitting until it is disposed.
        return getLocationUpdatesObservable(desiredUpdateIntervalInMilliSeconds, fastestUpdateIntervalInMilliSeconds, priority, smallestDisplacement, maxWaitTime, false);
    }

    @RequiresPermission(anyOf = {android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION})
    private Observable<Location> getLocationUpdatesOnce(long desiredUpdateIntervalInMilliSeconds, long fastestUpdateIntervalInMilliSeconds, int priority, int smallestDisplacement, long maxWaitTime) {
        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return Observable.error(new SecurityException("Location permission not granted. Please make sure app has access to either coarse or fine location."));
        }
        // Passing onlyOnce as true gives a replaying subject and a request limited to one update.
        return getLocationUpdatesObservable(desiredUpdateIntervalInMilliSeconds, fastestUpdateIntervalInMilliSeconds, priority, smallestDisplacement, maxWaitTime, true);
    }

    @SuppressLint("MissingPermission")
    private Observable<Location> getLocationUpdatesObservable(long desiredUpdateIntervalInMilliSeconds, long fastestUpdateIntervalInMilliSeconds, int priority, int smallestDisplacement, long maxWaitTime, boolean onlyOnce) {
        // For one-shot requests a ReplaySubject keeps a location or error that arrives before
        // subscription. A PublishSubject drops emissions made while nobody is subscribed, which is
        // acceptable for a continuous stream.
        final Subject<Location> locationUpdatesSubject = onlyOnce ? ReplaySubject.create() : PublishSubject.create();
        final LocationRequest locationRequest = createLocationRequest(desiredUpdateIntervalInMilliSeconds, fastestUpdateIntervalInMilliSeconds, priority, smallestDisplacement, maxWaitTime, onlyOnce);
        final LocationCallback locationCallback = new LocationCallback() {

            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                // One LocationResult can carry several batched locations, for example when
                // maxWaitTime exceeds the interval. Each is converted and emitted in order.
                for (android.location.Location location : locationResult.getLocations()) {
                    locationUpdatesSubject.onNext(MapperUtils.convertGoogleLocationObjectToAppLocationObject(context, location));
                }
            }

            @Override
            public void onLocationAvailability(LocationAvailability locationAvailability) {
                // Availability changes are only logged and never reach the stream.
                Log.d("googleplay", locationAvailability.isLocationAvailable() + "");
            }
        };

        // With a null looper the provider delivers callbacks on the calling thread's looper. A
        // failure to register is forwarded to subscribers as onError.
        fusedLocationProviderClient.requestLocationUpdates(locationRequest, locationCallback, null).addOnFailureListener(locationUpdatesSubject::onError);
        // The callback stays registered with the provider until a subscriber of the returned
        // stream disposes.
        return locationUpdatesSubject.doOnDispose(() ->
                fusedLocationProviderClient.removeLocationUpdates(locationCallback));
    }

    /**
     * Every argument is copied onto the request unchanged. Only the update count depends on
     * onlyOnce.
     */
    private LocationRequest createLocationRequest(long desiredUpdateIntervalInMilliSeconds, long fastestUpdateIntervalInMilliSeconds, int priority, int smallestDisplacement, long maxWaitTime, boolean onlyOnce) {
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(desiredUpdateIntervalInMilliSeconds);
        locationRequest.setFastestInterval(fastestUpdateIntervalInMilliSeconds);
        locationRequest.setPriority(priority);
        locationRequest.setSmallestDisplacement(smallestDisplacement);
        locationRequest.setMaxWaitTime(maxWaitTime);
        // With the update count set to 1, the provider stops delivering after the first location.
        if (onlyOnce)
            locationRequest.setNumUpdates(1);

        return locationRequest;
    }

    @SuppressLint("MissingPermission")
    @RequiresPermission(anyOf = {android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION})
    private Single<Location> getLastKnownLocationSingle() {
        // A ReplaySubject is used so that a result from the task that completes before
        // singleOrError is subscribed is still delivered.
        ReplaySubject<Location> singleLocationSubject = ReplaySubject.create();
        Task<android.location.Location> task = fusedLocationProviderClient.getLastLocation();
        task.addOnSuccessListener(new OnSuccessListener<android.location.Location>() {
            @Override
            public void onSuccess(android.location.Location location) {
                // getLastLocation can succeed with a null value when the provider has no cached
                // location. That case is turned into an error rather than an empty result.
                if (location != null) {
                    singleLocationSubject.onNext(MapperUtils.convertGoogleLocationObjectToAppLocationObject(context, location));
                    singleLocationSubject.onComplete();
                } else {
                    singleLocationSubject.onError(new RuntimeException("location returned was null"));
                }
            }
        });
        task.addOnFailureListener(singleLocationSubject::onError);
        // The subject replays one value followed by completion, which singleOrError turns into a
        // success; a null last location or a failed task goes to onError, so the Single fails.
        return singleLocationSubject.singleOrError();
    }
}

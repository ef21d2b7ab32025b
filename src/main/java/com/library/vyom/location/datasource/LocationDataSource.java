/*
 * Declares the two location reads: one `Location` as a `Single`, either last known or current by
 * `LocationType`, or a stream of updates as an `Observable`.
 */
package com.library.vyom.location.datasource;

import com.library.vyom.location.models.Location;

import io.reactivex.Observable;
import io.reactivex.Single;

/**
 * A source of the device's location.
 */
public interface LocationDataSource {
    Single<Location> getOneTimeLocation(LocationType locationType);

    Observable<Location> getLocationUpdates(long desiredUpdateIntervalInMilliSeconds, long fastestUpdateIntervalInMilliSeconds, int priority, int smallestDisplacement, long maxWaitTime);
}

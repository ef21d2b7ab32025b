/*
 * Checks `LocationGooglePlayServicesDataSource` on Robolectric by simulating fixes on the shadowed
 * `LocationManager` and asserting what the returned `Single` and `Observable` emit. Fixes are
 * pushed with `fix`, and the main looper is idled so that queued callbacks run before each
 * assertion. Current and streamed reads must also leave no listener registered on the manager.
 */
package com.library.vyom.location.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.library.vyom.location.models.Location;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import io.reactivex.Single;
import io.reactivex.observers.TestObserver;

@RunWith(RobolectricTestRunner.class)
public class LocationGooglePlayServicesDataSourceTest {
    private Application application;
    /**
     * Shadow of the application's `LocationManager`; the tests push fixes into it and read its
     * registered listeners.
     */
    private ShadowLocationManager device;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        device = shadowOf((LocationManager) application.getSystemService(Context.LOCATION_SERVICE));
    }

    /**
     * Permission is granted before the source is built, while
     * `eachCallFailsWithSecurityExceptionWithoutPermission` builds one without this helper to get
     * the denial.
     */
    private LocationGooglePlayServicesDataSource dataSource() {
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return new LocationGooglePlayServicesDataSource(application);
    }

    private void fix(double latitude, double longitude, float accuracy, long seconds) {
        android.location.Location location = new android.location.Location(LocationManager.FUSED_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        // Elapsed time is in nanoseconds, so seconds = 2 gives 2,000,000,000, and each later fix
        // in a test gets a larger value.
        location.setElapsedRealtimeNanos(seconds * 1_000_000_000L);
        device.simulateLocation(location);
        // Idling runs the listener callbacks that `simulateLocation` queued on the main looper, so
        // the fix is delivered before `fix` returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A delta of 0 demands exact values, since the coordinates and accuracy are copied without
     * arithmetic.
     */
    private static void assertLocation(Location location, double latitude, double longitude, float accuracy) {
        assertEquals(latitude, location.getLatitude(), 0);
        assertEquals(longitude, location.getLongitude(), 0);
        assertEquals(accuracy, location.getAccuracy(), 0);
    }

    @Test
    public void lastKnownLocationComesFromTheDeviceOrFailsWhenItHasNone() {
        // No fix has been simulated yet, so the last known location is null and the source must
        // fail with this message.
        TestObserver<Location> none = dataSource().getOneTimeLocation(LocationType.LAST_KNOWN).test();
        shadowOf(Looper.getMainLooper()).idle();
        none.assertErrorMessage("location returned was null");

        fix(51.5, -0.12, 8, 1);
        Single<Location> last = dataSource().getOneTimeLocation(LocationType.LAST_KNOWN);
        shadowOf(Looper.getMainLooper()).idle();
        assertLocation(last.test().assertComplete().values().get(0), 51.5, -0.12, 8);
    }

    @Test
    public void currentLocationIsTheFirstFixThenUpdatesAreRemoved() {
        // The `Single` is made before the fix and subscribed after it, so it must still yield that
        // fix.
        Single<Location> current = dataSource().getOneTimeLocation(LocationType.CURRENT);
        fix(48.85, 2.35, 5, 1);
        assertLocation(current.test().assertComplete().values().get(0), 48.85, 2.35, 5);
        // An empty listener list shows that the source removed its update request after the first
        // fix.
        assertTrue(device.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void updatesArriveInOrderUntilDisposed() {
        // Subscribing before any fix means both fixes are seen in order, and the stream does not
        // complete on its own.
        TestObserver<Location> updates = dataSource().getLocationUpdates(1000, 1000, LocationRequest.PRIORITY_HIGH_ACCURACY, 0, 1000).test();
        fix(1, 2, 3, 1);
        fix(4, 5, 6, 2);
        updates.assertValueCount(2).assertNotComplete();
        assertLocation(updates.values().get(0), 1, 2, 3);
        assertLocation(updates.values().get(1), 4, 5, 6);

        updates.dispose();
        assertTrue(device.getLocationUpdateListeners().isEmpty());
    }

    /**
     * Replaces the fused client's two calls with tasks that have already failed; it applies only
     * to `oneTimeLocationFailsWhenTheClientFails` through its `Config`.
     */
    @Implements(FusedLocationProviderClient.class)
    public static class ShadowUnavailableClient {
        @Implementation
        protected Task<android.location.Location> getLastLocation() {
            return Tasks.forException(new IllegalStateException("unavailable"));
        }

        @Implementation
        protected Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
            return Tasks.forException(new IllegalStateException("unavailable"));
        }
    }

    @Test
    @Config(shadows = ShadowUnavailableClient.class)
    public void oneTimeLocationFailsWhenTheClientFails() {
        TestObserver<Location> last = dataSource().getOneTimeLocation(LocationType.LAST_KNOWN).test();
        TestObserver<Location> current = dataSource().getOneTimeLocation(LocationType.CURRENT).test();
        shadowOf(Looper.getMainLooper()).idle();
        last.assertErrorMessage("unavailable");
        current.assertErrorMessage("unavailable");
    }

    @Test
    public void eachCallFailsWithSecurityExceptionWithoutPermission() {
        LocationGooglePlayServicesDataSource dataSource = new LocationGooglePlayServicesDataSource(application);
        // No looper idle follows, so the `SecurityException` must arrive as soon as each call is
        // subscribed.
        dataSource.getOneTimeLocation(LocationType.LAST_KNOWN).test().assertError(SecurityException.class);
        dataSource.getLocationUpdates(1000, 1000, LocationRequest.PRIORITY_HIGH_ACCURACY, 0, 1000).test().assertError(SecurityException.class);
    }
}

/*
 * Checks the beacons plugin against the AltBeacon library and the Play services location APIs
 * under Robolectric. The first test adds and removes BLE and geofence regions on GlobalContext. It
 * then imitates a process restart by clearing the library's singletons and saved monitoring file,
 * and checks that GlobalModel reloads the regions from preferences and that onCreate monitors them
 * again. The other two tests feed region, geofence and activity events into the app the way the
 * platform delivers them. They then read what reached the backend's BeaconsService as a list of
 * transitions.
 */
package org.valrivik.plugin.beacons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.service.MonitoringStatus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;
import org.valrivik.backend.BeaconsService;
import org.valrivik.platform.android.core.GlobalContext;
import org.valrivik.platform.android.core.GlobalModel;
import org.valrivik.plugin.beacons.android.BeaconsUtils;
import org.valrivik.plugin.beacons.thrift.BeaconRegion;
import org.valrivik.test.AppDriver;
import org.valrivik.test.AppTestRunner;

/** Jobs of the beacons plugin: regions kept and monitored again, transitions reported, activity detection. */
@RunWith(AppTestRunner.class)
public class BeaconsTest {
    /**
     * Shared by the BLE regions; only the major and minor numbers tell hall and lab apart.
     */
    private static final String UUID = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6";

    /** The AltBeacon library as a new process finds it: no singletons, no saved monitoring state. */
    private static void newLibraryProcess(Context app) {
        // The library keeps its manager and monitoring status in static fields. Clearing them and
        // deleting the status file makes the next getInstanceForApplication start with nothing
        // monitored.
        ReflectionHelpers.setStaticField(BeaconManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(MonitoringStatus.class, "sInstance", null);
        app.deleteFile(MonitoringStatus.STATUS_PRESERVATION_FILE_NAME);
    }

    /**
     * Unique ids of the regions the library monitors, sorted so the comparisons don't depend on
     * the library's set order.
     */
    private static List<String> monitoredIds(Context app) {
        List<String> ids = new ArrayList<>();
        for (Region region : BeaconManager.getInstanceForApplication(app).getMonitoredRegions()) {
            ids.add(region.getUniqueId());
        }
        Collections.sort(ids);
        return ids;
    }

    @Test
    public void regionsAreKeptAndMonitoredAgainAfterARestart() {
        GlobalContext app = GlobalContext.get();
        // Makes the shadow package manager report Bluetooth LE support on the device.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        newLibraryProcess(app);
        BeaconRegion hall = new BeaconRegion.Builder().id("hall").uuid(UUID).major(1).build();
        BeaconRegion lab = new BeaconRegion.Builder().id("lab").uuid(UUID).major(2).minor(7).build();
        // Geo regions carry a center and a radius and no UUID; BLE regions carry a UUID plus major
        // and optionally minor.
        BeaconRegion campus = new BeaconRegion.Builder().id("campus").centerLat(46.52).centerLon(6.57).radius(300.0).build();
        BeaconRegion library = new BeaconRegion.Builder().id("library").centerLat(46.51).centerLon(6.56).radius(50.0).build();
        app.addBleRegion(hall);
        app.addBleRegion(lab);
        // lab is added and then removed, so hall is the only BLE region left, both saved and
        // monitored.
        app.removeBleRegion(lab);
        app.addGeoRegion(campus);
        app.addGeoRegion(library);
        app.removeGeoRegion(library);
        // Only BLE regions appear in the library's monitored list, so campus is absent here.
        assertEquals(Collections.singletonList("hall"), monitoredIds(app));
        // with location allowed, a region without center or radius is kept but not watched
        app.removeGeoRegion(campus);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // door has only an id, so there is nothing to build a geofence from, yet it must come back
        // after the restart.
        BeaconRegion door = new BeaconRegion.Builder().id("door").build();
        app.addGeoRegion(door);

        // a restart: a new process reads the same preferences and starts the app again
        newLibraryProcess(app);
        // A fresh GlobalModel reads the preferences written above, as the restarted process would.
        GlobalModel model = new GlobalModel(app);
        assertEquals(Collections.singletonList(hall), model.getBleRegions());
        assertEquals(Collections.singletonList(door), model.getGeoRegions());
        // Saved regions alone start nothing: the fresh library monitors no region until the
        // application's onCreate runs.
        assertTrue(monitoredIds(app).isEmpty());
        // onCreate registers the saved BLE regions with the new library instance, so hall is
        // monitored again.
        app.onCreate();
        assertEquals(Collections.singletonList("hall"), monitoredIds(app));
        // Resets the library again so that hall's monitoring does not carry into later tests in
        // the same JVM.
        newLibraryProcess(app);
    }

    @Test
    public void enteringAndLeavingRegionsReachesTheBackend() throws Exception {
        try (AppDriver d = new AppDriver()) {
            BeaconsService beacons = new BeaconsService();
            // The service records each transition it receives; the test only counts them and
            // prints them.
            d.backend.registerRaw("beacons", beacons);
            BeaconRegion hall = new BeaconRegion.Builder().id("hall").uuid(UUID).major(1).build();
            d.app.addBleRegion(hall);

            // AltBeacon tells the app's notifiers
            Region region = BeaconsUtils.transformBleRegion(hall);
            // Calling every registered notifier imitates the library's scan result. Both the enter
            // callback and the state callback are sent, and the final list shows that each pair
            // yields a single transition.
            for (MonitorNotifier notifier : BeaconManager.getInstanceForApplication(d.app).getMonitoringNotifiers()) {
                notifier.didEnterRegion(region);
                notifier.didDetermineStateForRegion(MonitorNotifier.INSIDE, region);
            }
            assertTrue(AppDriver.waitFor(() -> beacons.transitions().size() == 1));
            for (MonitorNotifier notifier : BeaconManager.getInstanceForApplication(d.app).getMonitoringNotifiers()) {
                notifier.didExitRegion(region);
                notifier.didDetermineStateForRegion(MonitorNotifier.OUTSIDE, region);
            }
            assertTrue(AppDriver.waitFor(() -> beacons.transitions().size() == 2));

            // Play services fills the app's geofence PendingIntent with the event, as GeofencingEvent.fromIntent reads it
            Geofence campus = new Geofence.Builder().setRequestId("campus").setCircularRegion(46.52, 6.57, 300)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE).build();
            // The geofence is marshalled to bytes, the form the geofence list extra holds. The
            // Parcel is recycled only after marshall has produced its bytes.
            Parcel parcel = Parcel.obtain();
            ((Parcelable) campus).writeToParcel(parcel, 0);
            ArrayList<byte[]> geofences = new ArrayList<>(Collections.singletonList(parcel.marshall()));
            parcel.recycle();
            Location location = new Location("fused");
            location.setLatitude(46.52);
            location.setLongitude(6.57);
            // The transition type, the list of triggering geofences and the location, under the
            // keys GeofencingEvent.fromIntent reads.
            Intent event = new Intent()
                    .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
                    .putExtra("com.google.android.location.intent.extra.geofence_list", geofences)
                    .putExtra("com.google.android.location.intent.extra.triggering_location", location);
            // The app's private PendingIntent is the one Play services would fire. Sending it with
            // this event as the fill-in intent delivers the event to the app.
            PendingIntent geofencePendingIntent = ReflectionHelpers.getField(d.app, "geofencePendingIntent");
            geofencePendingIntent.send(d.app, 0, event);
            assertTrue(AppDriver.waitFor(() -> beacons.transitions().size() == 3));

            // Each entry reads device id, kind (ble or geo), region id and direction, in the order
            // the events were sent.
            assertEquals("[robolectric-device ble hall enter, robolectric-device ble hall exit, robolectric-device geo campus enter]",
                    beacons.transitions().toString());
        }
    }

    @Test
    public void activityDetectionFollowsTheSettingAndTransitionsReachTheBackend() throws Exception {
        try (AppDriver d = new AppDriver()) {
            BeaconsService beacons = new BeaconsService();
            d.backend.registerRaw("beacons", beacons);
            // the device's Play services client, recording what the app asks of it
            List<String> calls = new ArrayList<>();
            List<PendingIntent> targets = new ArrayList<>();
            // The proxy records each method name and its last argument, which for both the request
            // and the removal is the PendingIntent. It returns an already completed task.
            ActivityRecognitionClient client = (ActivityRecognitionClient) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {ActivityRecognitionClient.class}, (proxy, method, args) -> {
                        calls.add(method.getName());
                        targets.add((PendingIntent) args[args.length - 1]);
                        return Tasks.forResult(null);
                    });
            // From here on, the app's calls reach the recording proxy instead of Play services.
            ReflectionHelpers.setField(d.app, "activityRecognitionClient", client);

            // updateActivityDetection reads this flag from the "GlobalModel" preferences. Turning
            // it on and then off must first request updates and then remove them.
            d.app.getSharedPreferences("GlobalModel", Context.MODE_PRIVATE).edit().putBoolean("track_user_activity", true).apply();
            d.app.updateActivityDetection();
            d.app.getSharedPreferences("GlobalModel", Context.MODE_PRIVATE).edit().putBoolean("track_user_activity", false).apply();
            d.app.updateActivityDetection();
            assertEquals(Arrays.asList("requestActivityTransitionUpdates", "removeActivityTransitionUpdates"), calls);
            // The removal targets the very PendingIntent instance that the request registered.
            assertSame(targets.get(0), targets.get(1));

            // Play services fills the PendingIntent with a transition
            Intent result = new Intent();
            // Serialises a single WALKING enter event under the extra key that Play services uses
            // for transition results.
            SafeParcelableSerializer.serializeToIntentExtra(new ActivityTransitionResult(Collections.singletonList(
                    new ActivityTransitionEvent(DetectedActivity.WALKING, ActivityTransition.ACTIVITY_TRANSITION_ENTER, SystemClock.elapsedRealtimeNanos()))),
                    result, "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT");
            // Fired after the removal, so what is checked here is only how the app's receiver
            // parses and forwards the event.
            targets.get(0).send(d.app, 0, result);
            assertTrue(AppDriver.waitFor(() -> beacons.transitions().size() == 1));
            // An activity entry carries the DetectedActivity int code for WALKING, then the
            // direction.
            assertEquals("[robolectric-device activity " + DetectedActivity.WALKING + " enter]", beacons.transitions().toString());
        }
    }
}

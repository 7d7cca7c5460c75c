/*
 * Clears static singletons after every test in the Robolectric sandbox, so the next test builds
 * them again from its own Application. The fields are nulled by reflection under their private
 * names, so a renamed field makes setStaticField throw and the teardown fail. The singletons are
 * dropped before super.afterTest runs the default teardown.
 */
package org.valrivik.test;

import java.lang.reflect.Method;
import com.squareup.picasso.Picasso;
import org.altbeacon.beacon.BeaconManager;
import org.robolectric.DefaultTestLifecycle;
import org.robolectric.util.ReflectionHelpers;
import org.valrivik.platform.android.core.ValriVikActivity;
import org.valrivik.platform.android.io.ValriVikHttpClient;
import timber.log.Timber;

/**
 * Runs inside the Robolectric sandbox after each test. One sandbox (class loader) serves many tests and
 * Robolectric makes a new Application for each, but static singletons survive and keep the first test's
 * Application:
 * <ul>
 * <li>AltBeacon's BeaconManager: dropped, else the next test's startMonitoring schedules its ScanJobs on the
 *     dead Application's JobScheduler (and sees that Application's system features).</li>
 * <li>Timber's forest: emptied, else every test plants one more tree.</li>
 * <li>The app's shared HTTP client and Picasso instance: dropped, else they keep the first test's
 *     Application and its server setting.</li>
 * <li>The default FirebaseApp is deliberately KEPT (like one long-lived process): FirebaseInitProvider finds it
 *     and returns it. Clearing it (FirebaseApp.clearInstancesForTest()) makes the previous test's real
 *     SessionLifecycleService thread throw "Default FirebaseApp is not initialized" between tests.</li>
 * </ul>
 */
public class AppTestLifecycle extends DefaultTestLifecycle {
    @Override
    public void afterTest(Method method) {
        // Nulling the stored instance makes the next test get a new BeaconManager, not the one
        // bound to the old Application.
        ReflectionHelpers.setStaticField(BeaconManager.class, "sInstance", null);
        // the app's own process-wide singletons, made from the test's Application
        ReflectionHelpers.setStaticField(ValriVikHttpClient.class, "client", null);
        // Both the client and the context it was made from are cleared, so neither outlives its
        // Application.
        ReflectionHelpers.setStaticField(ValriVikHttpClient.class, "globalContext", null);
        // The flag and Picasso's own singleton are reset together, so they stay in step.
        ReflectionHelpers.setStaticField(ValriVikActivity.class, "createdPicasso", false);
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
        // Removes every planted tree, so each test starts with none.
        Timber.uprootAll();
        super.afterTest(method);
    }
}

/*
 * Starts the application under the test runner and checks that its start-up ran to the end with
 * the real libraries: the global context is the runtime's application, both models exist, one
 * logging tree and one beacon parser are set up, and the user agent has its fixed prefix.
 */
package org.valrivik.platform.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.altbeacon.beacon.BeaconManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.valrivik.platform.android.core.GlobalContext;
import org.valrivik.test.AppTestRunner;

import timber.log.Timber;

/** Job: the app starts; GlobalContext.onCreate runs whole with the real libraries. */
@RunWith(AppTestRunner.class)
public class StartupTest {
    @Test
    public void applicationStartsWhole() {
        GlobalContext app = GlobalContext.get();
        assertSame(RuntimeEnvironment.getApplication(), app);
        assertNotNull(app.getModel());
        assertNotNull(app.getSecureModel());
        // Exactly one Timber tree: a start-up run twice would plant two.
        assertEquals(1, Timber.treeCount());
        assertEquals(1, BeaconManager.getInstanceForApplication(app).getBeaconParsers().size());
        // The agent string is the failure message, so a wrong prefix shows the whole value.
        assertTrue(GlobalContext.USER_AGENT, GlobalContext.USER_AGENT.startsWith("ValriVik/"));
    }
}

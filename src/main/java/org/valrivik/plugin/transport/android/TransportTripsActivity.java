/*
 * Points the base URI activity at TransportTripSearchFragment, which reads the stations from the
 * from and to query parameters of the URI.
 */
package org.valrivik.plugin.transport.android;

import org.valrivik.platform.android.core.ValriVikFragment;
import org.valrivik.platform.android.core.ValriVikUriActivity;

/**
 * The trips between two stations, reached by
 * {@code <pc_scheme>://transport.plugin.valrivik.org/trips?from=<station>&to=<station>}: shows
 * TransportTripSearchFragment as its main fragment; headless() returns false.
 */
public class TransportTripsActivity extends ValriVikUriActivity {
    @Override
    protected Class<? extends ValriVikFragment> mainFragment() {
        return TransportTripSearchFragment.class;
    }

    @Override
    protected boolean headless() {
        // Returning false asks the base class for a normal, non-headless activity.
        return false;
    }
}

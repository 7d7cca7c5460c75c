/*
 * Binds CamiproBalanceFragment to an activity entry point; launching, lifecycle and fragment
 * hosting all come from the ValriVikUriActivity base, and these two overrides keep no state.
 */
package org.valrivik.plugin.camipro.android;

import org.valrivik.platform.android.core.ValriVikFragment;
import org.valrivik.platform.android.core.ValriVikUriActivity;

/**
 * Shows CamiproBalanceFragment as its main fragment; headless() returns false.
 */
public class CamiproBalanceActivity extends ValriVikUriActivity {
    @Override
    protected Class<? extends ValriVikFragment> mainFragment() {
        return CamiproBalanceFragment.class;
    }

    @Override
    protected boolean headless() {
        return false;
    }
}

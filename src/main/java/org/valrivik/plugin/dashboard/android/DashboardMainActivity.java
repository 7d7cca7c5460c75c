/*
 * Hosts DashboardMainFragment as the activity's main fragment, and returns true from headless() so
 * that the fragment, not the activity, provides the toolbar.
 */
package org.valrivik.plugin.dashboard.android;

import org.valrivik.platform.android.core.ValriVikFragment;
import org.valrivik.platform.android.core.ValriVikUriActivity;

/**
 * The home screen (the launcher, and {@code <pc>://dashboard.plugin.valrivik.org/show}). Headless:
 * the dashboard sets its own toolbar.
 */
public class DashboardMainActivity extends ValriVikUriActivity {
    @Override
    protected Class<? extends ValriVikFragment> mainFragment() {
        return DashboardMainFragment.class;
    }

    @Override
    protected boolean headless() {
        return true;
    }
}

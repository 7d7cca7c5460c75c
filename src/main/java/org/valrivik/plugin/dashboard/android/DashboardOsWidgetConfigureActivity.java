/*
 * Hosts DashboardOsWidgetConfigureFragment; headless() returns false, so the activity keeps its
 * own toolbar, whose title the fragment sets to the choose-widget string.
 */
package org.valrivik.plugin.dashboard.android;

import org.valrivik.platform.android.core.ValriVikFragment;
import org.valrivik.platform.android.core.ValriVikUriActivity;

/**
 * Started by the launcher (APPWIDGET_CONFIGURE) when a home-screen widget is added: the user picks
 * which dashboard widget it shows.
 */
public class DashboardOsWidgetConfigureActivity extends ValriVikUriActivity {
    @Override
    protected Class<? extends ValriVikFragment> mainFragment() {
        return DashboardOsWidgetConfigureFragment.class;
    }

    @Override
    protected boolean headless() {
        return false;
    }
}

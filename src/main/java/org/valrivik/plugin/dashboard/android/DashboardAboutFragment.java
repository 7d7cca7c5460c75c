/*
 * Shows the About screen: it sets the toolbar title, inflates the about layout and fills its
 * version line with the version name that the PackageManager reports for this app's own package.
 */
package org.valrivik.plugin.dashboard.android;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.valrivik.platform.android.core.ValriVikActivity;
import org.valrivik.platform.android.core.ValriVikFragment;
import org.valrivik.plugin.dashboard.R;

import timber.log.Timber;

/**
 * The About screen, shown when no about page URL is configured: the app's name and version.
 */
public class DashboardAboutFragment extends ValriVikFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        safeCallOnParent(ValriVikActivity.class, a -> a.getSupportActionBar().setTitle(R.string.dashboard_about));

        View root = inflater.inflate(R.layout.dashboard_about, container, false);
        // Stays empty if the package lookup fails, so the version line is still filled, only
        // without a number.
        String version = "";
        try {
            version = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Timber.w(e);
        }
        ((TextView) root.findViewById(R.id.dashboard_about_version)).setText(getString(R.string.dashboard_about_version, version));
        return root;
    }

    @Override
    protected String provideScreenName() {
        return "/dashboard/about";
    }
}

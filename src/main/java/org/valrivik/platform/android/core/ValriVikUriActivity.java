/*
 * Turns an opened plugin URL into a screen. onCreate gives up when the base class has already
 * finished the activity; otherwise it builds the fragment arguments from the intent's data and has
 * GenericActivity host the subclass's fragment, with or without a toolbar. provideVariant reads
 * the same URL.
 */
package org.valrivik.platform.android.core;

import android.net.Uri;
import android.os.Bundle;

import java.util.List;

/**
 * Base of the plugin screens reached by URL (a VIEW intent filter on the plugin's host and
 * endpoint). It hosts the plugin's main fragment and hands it the opened URL as argument
 * DATA_URI.
 */
public abstract class ValriVikUriActivity extends ValriVikActivity {

    /**
     * The fragment this screen shows.
     */
    protected abstract Class<? extends ValriVikFragment> mainFragment();

    /**
     * True to show the fragment without a toolbar.
     */
    protected abstract boolean headless();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An externally opened URL makes the base class reopen it and finish this activity, which
        // then shows nothing.
        if (isFinishing()) {
            return;
        }

        // fragmentArguments runs on every creation, including after a restore, so a subclass
        // override sees the URL each time.
        GenericActivity.hostFragment(this, headless(), mainFragment(), fragmentArguments(getIntent().getData()), savedInstanceState);
    }

    /**
     * The arguments of a new fragment: the opened URL as DATA_URI. A screen whose fragment reads
     * other arguments makes them from the URL.
     */
    protected Bundle fragmentArguments(Uri data) {
        final Bundle args = new Bundle();
        args.putParcelable("DATA_URI", data);
        return args;
    }

    /**
     * Without a variant in the extras, it is read from the URL:
     * {@code <pc_scheme>://<pluginId>.plugin.valrivik.org/[<variant>/]<endpoint>}.
     */
    @Override
    protected String provideVariant() {
        final Uri data = getIntent().getData();
        if (data == null) {
            // An intent without a URL gives no variant.
            return null;
        }
        final List<String> segments = data.getPathSegments();
        // For example, /v2/inbox gives v2 and /inbox gives null; with three segments only the
        // first one counts as the variant.
        return segments.size() > 1 ? segments.get(0) : null;
    }
}

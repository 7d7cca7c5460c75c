/*
 * Keeps the hidden banner ids as one string set in a private preferences file: hide adds an id,
 * show removes it, and shouldShow is true for any id not in the set.
 */
package org.valrivik.plugin.dashboard.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

import org.valrivik.platform.android.core.ValriVikStorage;

/**
 * The ids of the dashboard banners the user dismissed; they stay hidden across restarts.
 */
public class DismissableBannerStorage extends ValriVikStorage {
    private static final String PREFS_NAME = "DismissableBannerStorage";
    private static final String KEY_HIDDEN = "HIDDEN_BANNERS";

    public void hide(String bannerId) {
        // The set that getStringSet returns must not be changed in place, so a copy is edited and
        // stored; adding an id twice leaves the set as it was.
        Set<String> hidden = new HashSet<>(getPrefs().getStringSet(KEY_HIDDEN, new HashSet<>()));
        hidden.add(bannerId);
        getPrefs().edit().putStringSet(KEY_HIDDEN, hidden).apply();
    }

    /** Shows a dismissed banner again. */
    public void show(String bannerId) {
        Set<String> hidden = new HashSet<>(getPrefs().getStringSet(KEY_HIDDEN, new HashSet<>()));
        hidden.remove(bannerId);
        getPrefs().edit().putStringSet(KEY_HIDDEN, hidden).apply();
    }

    public boolean shouldShow(String bannerId) {
        return !getPrefs().getStringSet(KEY_HIDDEN, new HashSet<>()).contains(bannerId);
    }

    private SharedPreferences getPrefs() {
        return globalContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}

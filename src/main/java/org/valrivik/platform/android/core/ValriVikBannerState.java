/*
 * Keeps each subclass's set of dismissed banner keys in one shared preferences file, stored under
 * the subclass's class name. getBannersToDisplay asks the subclass for all its banners on every
 * call and drops the dismissed ones, and hideBanner adds a key to the stored set. Both read
 * globalContext, so they work only after init has run.
 */
package org.valrivik.platform.android.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Remembers which of a screen's dismissable banners the user has hidden. Subclasses name their
 * banners and priorities; hidden banners stay hidden across restarts.
 */
public abstract class ValriVikBannerState extends ValriVikStorage {

    private static final String PREFS_NAME = "ValriVikBannerState";

    /**
     * Fills the map with the key of each banner and its priority (lower values come first).
     */
    protected abstract void provideBanners(Map<String, Integer> bannerToPriorityMap);

    /** @return the keys of the banners not hidden yet, by priority. */
    public List<String> getBannersToDisplay() {
        Map<String, Integer> bannerToPriorityMap = new HashMap<>();
        provideBanners(bannerToPriorityMap);
        Set<String> hidden = getHiddenBanners();
        // Banners with equal priority come in no fixed order, since they come from a HashMap; for
        // example, {a:2, b:1} with a hidden gives [b].
        return Stream.of(bannerToPriorityMap.entrySet())
                .filter(entry -> !hidden.contains(entry.getKey()))
                .sortBy(entry -> entry.getValue())
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
    }

    /** Hides the banner with this key for good. */
    public void hideBanner(String bannerKey) {
        Set<String> hidden = getHiddenBanners();
        hidden.add(bannerKey);
        // apply writes in the background, and the class name as key keeps the sets of different
        // subclasses apart in the shared file.
        getPrefs().edit().putStringSet(getClass().getName(), hidden).apply();
    }

    private Set<String> getHiddenBanners() {
        // The set from getStringSet is copied because the one SharedPreferences returns must not
        // be changed; hideBanner adds to this copy and stores it back.
        return new HashSet<>(getPrefs().getStringSet(getClass().getName(), new HashSet<>()));
    }

    private SharedPreferences getPrefs() {
        return globalContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}

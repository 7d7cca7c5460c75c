/*
 * Persists two user choices in SharedPreferences: the hidden restaurant ids as a string set, and
 * the ordered ids as one newline-joined string. Every getter and setter opens the preferences
 * through getPrefs, so the variant argument decides which file all of them read and write.
 */
package org.valrivik.plugin.food.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.valrivik.platform.android.core.ValriVikStorage;

/**
 * The user's choices on the restaurant list, kept across restarts: the restaurants they hid, and
 * the order they dragged the restaurants into.
 */
public class FoodStorage extends ValriVikStorage {

    private static final String PREFS_NAME = "FoodStorage";
    private static final String HIDDEN_KEY = "HIDDEN_RESTAURANTS";
    private static final String ORDER_KEY = "USER_ORDER";

    /** The ids of the restaurants the user hid. */
    public Set<String> getHiddenRestaurants() {
        // Returns a copy, so callers can change the set without touching the stored one; an absent
        // key gives an empty set.
        return new HashSet<>(getPrefs().getStringSet(HIDDEN_KEY, new HashSet<>()));
    }

    public void setHiddenRestaurants(Set<String> restaurantIds) {
        // Stores a copy of the caller's set; apply writes in the background, while later reads see
        // the new value at once.
        getPrefs().edit().putStringSet(HIDDEN_KEY, new HashSet<>(restaurantIds)).apply();
    }

    /** The restaurant ids in the user's order; empty until the user reorders. */
    public List<String> getUserOrder() {
        String order = getPrefs().getString(ORDER_KEY, "");
        // An empty string means no saved order, because splitting it would give one empty id; for
        // example "a\nb" becomes [a, b]. Saving an empty list stores "" and so reads back empty.
        return order.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(order.split("\n")));
    }

    public void setUserOrder(List<String> restaurantIds) {
        getPrefs().edit().putString(ORDER_KEY, String.join("\n", restaurantIds)).apply();
    }

    /** One preferences file per variant. */
    private SharedPreferences getPrefs() {
        String variant = params.getString("ARG_VARIANT_KEY");
        // Without ARG_VARIANT_KEY the file is FoodStorage; with variant v it is FoodStorage-v, so
        // different variants never share choices.
        return globalContext.getSharedPreferences(variant == null ? PREFS_NAME : PREFS_NAME + "-" + variant, Context.MODE_PRIVATE);
    }
}

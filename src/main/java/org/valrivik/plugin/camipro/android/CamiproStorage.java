/*
 * Keeps one string, the current account id, in a private SharedPreferences file named by
 * PREFS_NAME, opened through the inherited globalContext on every call.
 */
package org.valrivik.plugin.camipro.android;

import android.content.Context;
import android.content.SharedPreferences;

import org.valrivik.platform.android.core.ValriVikStorage;

/**
 * Remembers the account the user last chose, across restarts.
 */
public class CamiproStorage extends ValriVikStorage {

    private static final String PREFS_NAME = "CamiproStorage";
    private static final String CURRENT_ACCOUNT_ID_KEY = "CURRENT_ACCOUNT_ID";

    /** @return the chosen account id, or null when none was chosen yet. */
    public String getCurrentAccountId() {
        return getPrefs().getString(CURRENT_ACCOUNT_ID_KEY, null);
    }

    public void saveCurrentAccountId(String accountId) {
        // apply() returns at once and writes in the background, while a later
        // getCurrentAccountId() already sees the new value; passing a null id removes the key.
        getPrefs().edit().putString(CURRENT_ACCOUNT_ID_KEY, accountId).apply();
    }

    private SharedPreferences getPrefs() {
        return globalContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}

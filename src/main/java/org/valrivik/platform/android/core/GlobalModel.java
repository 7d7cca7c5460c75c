/*
 * Wraps one private SharedPreferences file with typed getters and setters. Most writes use apply,
 * so they show up in memory at once and reach the disk later. String setters go through putString,
 * where null removes the key and the getter's default returns. Per-variant values go through
 * variantKey. Beacon and geofence regions are kept as Base64 text of a Thrift binary list, and
 * each add or remove reads the whole list, changes it and writes it back.
 */
package org.valrivik.platform.android.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.microsoft.thrifty.TType;
import com.microsoft.thrifty.protocol.BinaryProtocol;
import com.microsoft.thrifty.protocol.ListMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.transport.BufferTransport;

import org.valrivik.platform.android.R;
import org.valrivik.platform.android.utils.ThemePreference;
import org.valrivik.plugin.beacons.thrift.BeaconRegion;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okio.Buffer;
import timber.log.Timber;

/**
 * User settings and other data points, kept in the app's private preferences so they survive
 * restarts.
 *
 * Values that belong to an auth variant are stored under the key followed by "_" and the variant;
 * the null auth variant uses the bare key.
 */
public class GlobalModel {

    private static final String PREFS_NAME = "GlobalModel";

    private static final String KEY_LANGUAGE_LOCALE = "language_locale";
    private static final String KEY_DARK_MODE_PREF = "dark_mode_pref";
    private static final String KEY_PUSH_NOTIF_TOKEN = "push_notif_token";
    private static final String KEY_SESSION_ID = "session_id";
    private static final String KEY_REFRESH_TOKEN = "refresh_token";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_SCREEN_LOCK_AT_LOGIN = "screen_lock_at_login";
    private static final String KEY_EVENT_TICKETS = "event_tickets";
    private static final String KEY_BLE_REGIONS = "ble_regions";
    private static final String KEY_GEO_REGIONS = "geo_regions";
    private static final String KEY_TRACK_USER_ACTIVITY = "track_user_activity";
    private static final String KEY_DEVELOPER_MODE = "developer_mode";
    private static final String KEY_LOCATION_SENDING = "location_sending";
    private static final String KEY_COLOR_BLIND_MODE = "color_blind_mode";
    private static final String KEY_DEBUG_HEADER = "debug_header";
    private static final String KEY_WIDGET_DEBUG = "widget_debug";
    private static final String KEY_SERVER_BASE_URL = "server_base_url";
    private static final String KEY_SECURE_KEY = "secure_key";

    /**
     * Kept for reading the default server URL resource on each call.
     */
    private final GlobalContext globalContext;
    private final SharedPreferences prefs;

    public GlobalModel(GlobalContext globalContext) {
        this.globalContext = globalContext;
        this.prefs = globalContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Key of a value that belongs to an auth variant (null allowed). */
    private static String variantKey(String key, String authVariant) {
        // variantKey("session_id", "pro") gives "session_id_pro"; a null variant gives
        // "session_id", so the default variant shares keys with code that never passes a variant.
        return authVariant == null ? key : key + "_" + authVariant;
    }

    /** Stores a string, or removes the key when the value is null. */
    private void putString(String key, String value) {
        if (value == null) {
            // Removing rather than storing null lets each getter's own default come back, e.g.
            // "auto" for the language.
            prefs.edit().remove(key).apply();
        } else {
            prefs.edit().putString(key, value).apply();
        }
    }

    /* Language */

    /** The app language code, or "auto" to follow the system. Never null. */
    public String getLanguageLocale() {
        return prefs.getString(KEY_LANGUAGE_LOCALE, "auto");
    }

    /** Sets the app language code; null goes back to "auto". */
    public void setLanguageLocale(String languageLocale) {
        putString(KEY_LANGUAGE_LOCALE, languageLocale);
    }

    /* Dark mode */

    /** The dark-mode preference, SYSTEM by default. Never null. */
    public ThemePreference getDarkModePref() {
        String name = prefs.getString(KEY_DARK_MODE_PREF, null);
        if (name != null) {
            try {
                // A stored name that no longer matches a constant is logged and falls through to
                // SYSTEM instead of failing.
                return ThemePreference.valueOf(name);
            } catch (IllegalArgumentException e) {
                Timber.e(e);
            }
        }
        return ThemePreference.SYSTEM;
    }

    /* Push notifications */

    public String getPushNotifToken() {
        return prefs.getString(KEY_PUSH_NOTIF_TOKEN, null);
    }

    public void setPushNotifToken(String pushNotifToken) {
        putString(KEY_PUSH_NOTIF_TOKEN, pushNotifToken);
    }

    /* Authentication, per auth variant */

    /** @return the encrypted session id of the auth variant, or null. */
    public String getSessionId(String authVariant) {
        return prefs.getString(variantKey(KEY_SESSION_ID, authVariant), null);
    }

    /** Stores the encrypted session id of the auth variant; null clears it. */
    public void setSessionId(String encryptedSessionId, String authVariant) {
        putString(variantKey(KEY_SESSION_ID, authVariant), encryptedSessionId);
    }

    /** @return the encrypted refresh token of the auth variant, or null. */
    public String getRefreshToken(String authVariant) {
        return prefs.getString(variantKey(KEY_REFRESH_TOKEN, authVariant), null);
    }

    /** Stores the encrypted refresh token of the auth variant; null clears it. */
    public void setRefreshToken(String encryptedRefreshToken, String authVariant) {
        putString(variantKey(KEY_REFRESH_TOKEN, authVariant), encryptedRefreshToken);
    }

    public String getUsername(String authVariant) {
        return prefs.getString(variantKey(KEY_USERNAME, authVariant), null);
    }

    public void setUsername(String username, String authVariant) {
        putString(variantKey(KEY_USERNAME, authVariant), username);
    }

    /** Whether the device had a screen lock when the user of the auth variant logged in. */
    public boolean getScreenLockStateAtLogin(String authVariant) {
        // False when nothing was stored for the variant.
        return prefs.getBoolean(variantKey(KEY_SCREEN_LOCK_AT_LOGIN, authVariant), false);
    }

    public void setScreenLockStateAtLogin(boolean screenLockState, String authVariant) {
        // Written directly, since a primitive cannot go through putString's null handling.
        prefs.edit().putBoolean(variantKey(KEY_SCREEN_LOCK_AT_LOGIN, authVariant), screenLockState).apply();
    }

    /* Event tickets */

    /** @return a copy of the (encrypted) event tickets, or null if none were stored. */
    public Set<String> getEventTickets() {
        Set<String> tickets = prefs.getStringSet(KEY_EVENT_TICKETS, null);
        // Copied so that callers can change the returned set without touching the one
        // SharedPreferences holds.
        return tickets == null ? null : new HashSet<>(tickets);
    }

    /** Stores the (encrypted) event tickets; null clears them. */
    public void setEventTickets(Set<String> eventTickets) {
        if (eventTickets == null) {
            prefs.edit().remove(KEY_EVENT_TICKETS).apply();
        } else {
            // Stored as a copy, so later changes to the caller's set are not saved by accident.
            prefs.edit().putStringSet(KEY_EVENT_TICKETS, new HashSet<>(eventTickets)).apply();
        }
    }

    /* Beacon and geofence regions */

    public List<BeaconRegion> getBleRegions() {
        return readRegions(KEY_BLE_REGIONS);
    }

    public void addBleRegion(BeaconRegion region) {
        // BLE and geofence regions use the same encoding under separate keys, so the two lists
        // never mix.
        addRegion(KEY_BLE_REGIONS, region);
    }

    public void removeBleRegion(BeaconRegion region) {
        removeRegion(KEY_BLE_REGIONS, region);
    }

    public List<BeaconRegion> getGeoRegions() {
        return readRegions(KEY_GEO_REGIONS);
    }

    public void addGeoRegion(BeaconRegion region) {
        addRegion(KEY_GEO_REGIONS, region);
    }

    public void removeGeoRegion(BeaconRegion region) {
        removeRegion(KEY_GEO_REGIONS, region);
    }

    private void addRegion(String key, BeaconRegion region) {
        List<BeaconRegion> regions = readRegions(key);
        // Duplicates are detected with equals, so adding a region already present writes nothing.
        if (!regions.contains(region)) {
            regions.add(region);
            writeRegions(key, regions);
        }
    }

    private void removeRegion(String key, BeaconRegion region) {
        List<BeaconRegion> regions = readRegions(key);
        // Only writes when something was removed; removing the last region stores an empty list
        // rather than removing the key.
        if (regions.remove(region)) {
            writeRegions(key, regions);
        }
    }

    /** Reads a region list, stored as a Base64 Thrift-binary list of structs. */
    private List<BeaconRegion> readRegions(String key) {
        List<BeaconRegion> regions = new ArrayList<>();
        String encoded = prefs.getString(key, null);
        if (encoded == null) {
            // A missing key gives an empty, modifiable list, so addRegion can append to it
            // directly.
            return regions;
        }
        try {
            Buffer buffer = new Buffer().write(Base64.decode(encoded, Base64.NO_WRAP));
            Protocol protocol = new BinaryProtocol(new BufferTransport(buffer));
            // The list header gives the element count, and exactly that many structs are read: a
            // header of 2 reads two regions.
            ListMetadata list = protocol.readListBegin();
            for (int i = 0; i < list.size; i++) {
                regions.add(BeaconRegion.ADAPTER.read(protocol));
            }
            protocol.readListEnd();
        } catch (IOException | RuntimeException e) {
            Timber.e(e);
            // Any decode failure yields an empty list rather than a partial one; the next add then
            // overwrites the unreadable value with a fresh list.
            regions.clear();
        }
        return regions;
    }

    private void writeRegions(String key, List<BeaconRegion> regions) {
        try {
            Buffer buffer = new Buffer();
            Protocol protocol = new BinaryProtocol(new BufferTransport(buffer));
            // The element type is written as STRUCT so readRegions can read the header back as a
            // list of structs.
            protocol.writeListBegin(TType.STRUCT, regions.size());
            for (BeaconRegion region : regions) {
                BeaconRegion.ADAPTER.write(protocol, region);
            }
            protocol.writeListEnd();
            // Flushed so that nothing written stays pending before the bytes are taken from the
            // buffer.
            protocol.flush();
            // NO_WRAP keeps the encoded value on one line, matching the flag used when decoding.
            prefs.edit().putString(key, Base64.encodeToString(buffer.readByteArray(), Base64.NO_WRAP)).apply();
        } catch (IOException e) {
            // On failure the stored value is left as it was, so the change is lost rather than
            // saved half-written.
            Timber.e(e);
        }
    }

    /* Settings */

    /** Whether activity transitions (walking, in vehicle...) are to be tracked. */
    public boolean shouldTrackUserActivity() {
        return prefs.getBoolean(KEY_TRACK_USER_ACTIVITY, false);
    }

    public boolean getDeveloperMode() {
        return prefs.getBoolean(KEY_DEVELOPER_MODE, false);
    }

    /** Whether the location is sent to the server with each request (asked for by the server). */
    public boolean getLocationSending() {
        return prefs.getBoolean(KEY_LOCATION_SENDING, false);
    }

    public void setLocationSending(boolean locationSending) {
        prefs.edit().putBoolean(KEY_LOCATION_SENDING, locationSending).apply();
    }

    public boolean getColorBlindMode() {
        return prefs.getBoolean(KEY_COLOR_BLIND_MODE, false);
    }

    /** Value of the X-PC-DEBUG-MODE header, or null for none. */
    public String getDebugHeader() {
        return prefs.getString(KEY_DEBUG_HEADER, null);
    }

    /** Whether the OS widgets show their refresh time. */
    public boolean getWidgetDebugEnabled() {
        return prefs.getBoolean(KEY_WIDGET_DEBUG, false);
    }

    /* Server */

    /** The server base URL, ending with '/'; defaults to the server_base_url resource. */
    public String getServerBaseUrl() {
        // The resource is read each time, so clearing the preference brings back whatever the
        // current build's resource holds.
        return prefs.getString(KEY_SERVER_BASE_URL, globalContext.getString(R.string.server_base_url));
    }

    /** Points the app at another server; null goes back to the default. */
    public void setServerBaseUrl(String serverBaseUrl) {
        putString(KEY_SERVER_BASE_URL, serverBaseUrl);
    }

    /* Secure model */

    /** The Base64 key that SecureModel encrypts with, or null before it made one. */
    public String getSecureKey() {
        return prefs.getString(KEY_SECURE_KEY, null);
    }

    public void setSecureKey(String secureKey) {
        // Written synchronously: losing the key would make every stored token unreadable.
        prefs.edit().putString(KEY_SECURE_KEY, secureKey).commit();
    }
}

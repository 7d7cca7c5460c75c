/*
 * Stores every value as JSON through Gson in one private preferences file. The OS widget plugin
 * data is the exception: it is Thrift binary, Base64-encoded, then stored as a JSON map. Each
 * getter parses the stored string afresh and each setter rewrites the whole value with apply(), so
 * callers edit a returned map and hand it back, as setWidgetIdForPlugin and pluginClicked do.
 * Missing keys give empty collections. The order merge keeps only stored ids that the server still
 * lists. The two OS widget maps are keyed by the widget id as a string.
 */
package org.valrivik.plugin.dashboard.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.microsoft.thrifty.protocol.BinaryProtocol;
import com.microsoft.thrifty.transport.BufferTransport;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okio.Buffer;

import org.threeten.bp.LocalDate;
import org.valrivik.platform.android.core.GlobalContext;
import org.valrivik.platform.android.core.ValriVikStorage;
import org.valrivik.plugin.dashboard.thrift.DashboardPluginData;

import timber.log.Timber;

/**
 * The user's dashboard choices and the home-screen widgets' settings, kept in the app's
 * preferences so that they outlive the process (the OS widget runs without the activity): the
 * plugin order, each plugin's mode (a widget template id, ENTRY or HIDDEN), the click counts and
 * the day the launcher shortcuts were last made, and for each OS widget its template id and the
 * plugin data it draws.
 */
public class DashboardStorage extends ValriVikStorage {
    private static final String PREFS_NAME = "DashboardStorage";
    private static final String KEY_ORDER = "PLUGINS_ORDER";
    private static final String KEY_MODES = "PLUGIN_MODES";
    private static final String KEY_CLICKS = "PLUGIN_CLICKS";
    private static final String KEY_SHORTCUT_DATE = "SHORTCUT_DATE";
    private static final String KEY_OS_WIDGET_IDS = "OS_WIDGET_IDS";
    private static final String KEY_OS_WIDGET_PLUGINS = "OS_WIDGET_PLUGINS";

    /**
     * Gson needs these TypeTokens to rebuild the generic List and Map types, which erasure would
     * otherwise lose.
     */
    private static final Type STRING_LIST = new TypeToken<List<String>>() {}.getType();
    private static final Type STRING_MAP = new TypeToken<Map<String, String>>() {}.getType();
    private static final Type LONG_MAP = new TypeToken<Map<String, Long>>() {}.getType();

    private final Gson gson = new Gson();

    public void setUserPreferredPluginsOrder(List<String> pluginIds) {
        getPrefs().edit().putString(KEY_ORDER, gson.toJson(pluginIds)).apply();
    }

    /**
     * The server's plugin ids in the user's order: the ones the user placed come first, in the
     * saved order, then the ones the user has not placed yet, in the server's order.
     */
    public List<String> getUserPreferredPluginsOrder(List<String> serverIds) {
        // Example: saved [b, x, a], server [a, b, c]. b and a are kept in saved order and x is
        // dropped because the server no longer lists it. addAll then appends only c, since the
        // LinkedHashSet ignores a and b the second time, giving [b, a, c].
        List<String> saved = read(KEY_ORDER, STRING_LIST, new ArrayList<>());
        Set<String> ordered = new LinkedHashSet<>();
        for (String id : saved) {
            if (serverIds.contains(id)) {
                ordered.add(id);
            }
        }
        ordered.addAll(serverIds);
        return new ArrayList<>(ordered);
    }

    /** The mode the user chose for the plugin, or null if none. */
    public String getWidgetIdForPlugin(String pluginId) {
        return getPluginIdWidgetIdMap().get(pluginId);
    }

    public void setWidgetIdForPlugin(String pluginId, String widgetId) {
        Map<String, String> modes = getPluginIdWidgetIdMap();
        // Replaces any earlier mode of this plugin; the other plugins' modes are written back
        // unchanged.
        modes.put(pluginId, widgetId);
        getPrefs().edit().putString(KEY_MODES, gson.toJson(modes)).apply();
    }

    public Map<String, String> getPluginIdWidgetIdMap() {
        return read(KEY_MODES, STRING_MAP, new HashMap<>());
    }

    public void resetPluginOrderAndModePreference() {
        // Clears order and modes in one edit, so getUserPreferredPluginsOrder falls back to the
        // server order and getWidgetIdForPlugin returns null.
        getPrefs().edit().remove(KEY_ORDER).remove(KEY_MODES).apply();
    }

    /** The day the shortcuts were last made, or the epoch day when never. */
    public LocalDate getLastShortcutCreationDate() {
        // Epoch day 0 is the fallback, so a date that was never set compares as older than any
        // real day.
        return LocalDate.ofEpochDay(getPrefs().getLong(KEY_SHORTCUT_DATE, 0));
    }

    public void createdShortcuts() {
        getPrefs().edit().putLong(KEY_SHORTCUT_DATE, LocalDate.now().toEpochDay()).apply();
    }

    public Map<String, Long> getPluginsClickCount() {
        return read(KEY_CLICKS, LONG_MAP, new HashMap<>());
    }

    public void pluginClicked(String pluginId) {
        Map<String, Long> clicks = getPluginsClickCount();
        Long count = clicks.get(pluginId);
        // A plugin's first click stores 1; each later click adds 1 to the stored count.
        clicks.put(pluginId, count == null ? 1 : count + 1);
        getPrefs().edit().putString(KEY_CLICKS, gson.toJson(clicks)).apply();
    }

    /** Keyed by OS widget id: the plugin data holding only the widget's template. */
    public Map<String, DashboardPluginData> getWidgetPluginDataMap() {
        Map<String, String> encoded = read(KEY_OS_WIDGET_PLUGINS, STRING_MAP, new HashMap<>());
        Map<String, DashboardPluginData> result = new HashMap<>();
        for (Map.Entry<String, String> entry : encoded.entrySet()) {
            // Each entry is decoded on its own: an entry that fails to decode or parse is logged
            // and left out, and the others still load.
            try {
                Buffer buffer = new Buffer().write(Base64.decode(entry.getValue(), Base64.NO_WRAP));
                result.put(entry.getKey(), DashboardPluginData.ADAPTER.read(new BinaryProtocol(new BufferTransport(buffer))));
            } catch (IOException | RuntimeException e) {
                Timber.w(e, "Unreadable widget plugin data");
            }
        }
        return result;
    }

    public void setWidgetPluginDataMap(Map<String, DashboardPluginData> widgetPluginDataMap) {
        Map<String, String> encoded = new HashMap<>();
        for (Map.Entry<String, DashboardPluginData> entry : widgetPluginDataMap.entrySet()) {
            try {
                Buffer buffer = new Buffer();
                DashboardPluginData.ADAPTER.write(new BinaryProtocol(new BufferTransport(buffer)), entry.getValue());
                // An entry that fails to encode is logged and left out, and because the whole map
                // is then written, it is dropped from storage.
                encoded.put(entry.getKey(), Base64.encodeToString(buffer.readByteArray(), Base64.NO_WRAP));
            } catch (IOException e) {
                Timber.w(e, "Could not write widget plugin data");
            }
        }
        getPrefs().edit().putString(KEY_OS_WIDGET_PLUGINS, gson.toJson(encoded)).apply();
    }

    /** Keyed by OS widget id: the widget template id it shows. */
    public Map<String, String> getWidgetIdForOsWidget() {
        return read(KEY_OS_WIDGET_IDS, STRING_MAP, new HashMap<>());
    }

    public void setWidgetIdForOsWidget(Map<String, String> widgetIdForOsWidget) {
        // Overwrites the whole map; to change one widget, read the map with
        // getWidgetIdForOsWidget, edit it and pass it back.
        getPrefs().edit().putString(KEY_OS_WIDGET_IDS, gson.toJson(widgetIdForOsWidget)).apply();
    }

    private <T> T read(String key, Type type, T fallback) {
        String json = getPrefs().getString(key, null);
        // The fallback is returned only when the key is absent; a stored value is parsed on every
        // call, so each caller gets a new object.
        return json == null ? fallback : gson.fromJson(json, type);
    }

    /**
     * Through the running application rather than the one this storage was made with: the OS
     * widget keeps its storage in a static field, which may outlive that application.
     */
    private SharedPreferences getPrefs() {
        return GlobalContext.get().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}

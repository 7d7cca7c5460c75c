/*
 * Builds the app's internal links for plugin and platform screens from the pc_scheme string
 * resource and fixed hosts, with query handling shared in appendQuery. Every path part goes
 * through Uri.Builder.appendPath, so a "/" inside an id, variant or endpoint is encoded instead of
 * starting a new segment.
 */
package org.valrivik.platform.android.utils;

import android.content.Context;
import android.net.Uri;

import java.util.Map;

import org.valrivik.platform.android.R;

/**
 * Builds the app's own URLs, which GlobalContext.openUrl routes:
 * <ul>
 *     <li>plugin: {@code <pc_scheme>://<pluginId>.plugin.valrivik.org/[<variant>/]<endpoint>?<query>}</li>
 *     <li>platform: {@code <pc_scheme>://platform.valrivik.org/[<pluginId>/[<variant>/]]<endpoint>?<query>}
 *     (read back by PlatformUri and GlobalContext.handleSpecialUrl)</li>
 * </ul>
 * Null variant or query are left out. Path segments and query keys and values are percent-encoded.
 */
public class ClientUriUtils {

    private static final String PLUGIN_HOST_SUFFIX = ".plugin.valrivik.org";
    private static final String PLATFORM_HOST = "platform.valrivik.org";

    public static String createPluginUri(Context context, String pluginId, String variant, String endpoint, Map<String, String> query) {
        // The plugin id becomes the first label of the host name, not a path segment.
        Uri.Builder builder = new Uri.Builder()
                .scheme(context.getString(R.string.pc_scheme))
                .authority(pluginId + PLUGIN_HOST_SUFFIX);
        if (variant != null) {
            builder.appendPath(variant);
        }
        // Example: pluginId "camipro", a null variant, endpoint "view" and query {id=3} give
        // <pc_scheme>://camipro.plugin.valrivik.org/view?id=3.
        builder.appendPath(endpoint);
        appendQuery(builder, query);
        return builder.build().toString();
    }

    /**
     * The variant is only written after a plugin id, since PlatformUri reads a middle segment as
     * the variant only when there are three segments.
     */
    public static String createPlatformUri(Context context, String pluginId, String variant, String endpoint, Map<String, String> query) {
        Uri.Builder builder = new Uri.Builder()
                .scheme(context.getString(R.string.pc_scheme))
                .authority(PLATFORM_HOST);
        // Without a plugin id the variant is dropped silently, which leaves
        // <pc_scheme>://platform.valrivik.org/<endpoint>.
        if (pluginId != null) {
            builder.appendPath(pluginId);
            if (variant != null) {
                builder.appendPath(variant);
            }
        }
        builder.appendPath(endpoint);
        appendQuery(builder, query);
        return builder.build().toString();
    }

    /** Parameters are added in the map's iteration order. */
    private static void appendQuery(Uri.Builder builder, Map<String, String> query) {
        // A null map adds no "?" at all, and neither does an empty map, since the loop then
        // appends nothing.
        if (query == null) {
            return;
        }
        for (Map.Entry<String, String> entry : query.entrySet()) {
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
    }
}

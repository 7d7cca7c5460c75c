/*
 * Parses links that use the app's scheme and host into an optional plugin id, an optional variant,
 * an endpoint and the query parameters. An applink is first rewritten into the scheme form and
 * then parsed again. Any other scheme or host, or a path that does not have one to three segments,
 * gives null.
 */
package org.valrivik.platform.android.utils;

import android.net.Uri;

import java.util.List;

import okhttp3.HttpUrl;

import org.valrivik.platform.android.R;
import org.valrivik.platform.android.core.GlobalContext;
import org.valrivik.platform.android.io.ValriVikHttpClient;

public class PlatformUri {

    final static String HOST = "platform.valrivik.org";

    public final String pluginId;
    public final String variant;
    public final String endpoint;
    /**
     * Only the query part of this URL comes from the parsed Uri; its base is
     * ValriVikHttpClient.DUMMY_URL.
     */
    public final HttpUrl params;

    private PlatformUri(String pluginId,
                        String variant,
                        String endpoint,
                        HttpUrl params) {

        this.pluginId = pluginId;
        this.variant = variant;
        this.endpoint = endpoint;
        this.params = params;
    }

    /**
     * Maps path segments from the right. One segment gives the endpoint only; two give pluginId
     * and endpoint; three give pluginId, variant and endpoint. For example,
     * /news/v2/list?id=1&id=2 yields "news", "v2", "list" and id=1&id=2.
     */
    public static PlatformUri parse(Uri uri) {

        if (uri == null) return null;

        if (GlobalContext.isApplink(uri)) {
            return parse(Uri.parse(GlobalContext.applinkToPcScheme(uri)));
        }

        if (!GlobalContext.get().getString(R.string.pc_scheme).equals(uri.getScheme())) {
            return null;
        }

        if (!HOST.equals(uri.getAuthority())) {
            return null;
        }

        List<String> parts = uri.getPathSegments();

        if (parts.size() < 1 || parts.size() > 3) {
            return null;
        }

        HttpUrl.Builder params = ValriVikHttpClient.DUMMY_URL.newBuilder();
        // A repeated key keeps all of its values, in their original order.
        for (String key : uri.getQueryParameterNames()) {
            List<String> valuesForKey = uri.getQueryParameters(key);
            for (String value : valuesForKey) {
                params.addQueryParameter(key, value);
            }
        }

        return new PlatformUri(
                parts.size() > 1 ? parts.get(0) : null,
                parts.size() == 3 ? parts.get(1) : null,
                parts.get(parts.size()-1),
                params.build());
    }
}

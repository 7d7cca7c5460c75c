/*
 * Derives a plugin id from the package name of a class.
 */
package org.valrivik.platform.android.utils;

public class ValriVikUtils {

    /**
     * The trailing dot keeps a package such as org.valrivik.pluginx from matching.
     */
    private static final String PLUGIN_PACKAGE_PREFIX = "org.valrivik.plugin.";

    /**
     * Plugin classes live in org.valrivik.plugin.&lt;pluginId&gt;.…, so
     * org.valrivik.plugin.camipro.android.CamiproWorker gives "camipro". Classes outside the
     * plugin packages give null.
     */
    public static String pluginIdFromClass(Class<?> klass) {
        String name = klass.getName();
        if (!name.startsWith(PLUGIN_PACKAGE_PREFIX)) {
            return null;
        }
        String rest = name.substring(PLUGIN_PACKAGE_PREFIX.length());
        int dot = rest.indexOf('.');
        // With no further dot the whole remainder is the id, e.g. org.valrivik.plugin.Foo gives
        // "Foo"; nested classes, named with $, keep their package's id.
        return dot < 0 ? rest : rest.substring(0, dot);
    }
}

/*
 * Theme choices: follow the system setting, or force light or dark.
 */
package org.valrivik.platform.android.utils;

public enum ThemePreference {
    SYSTEM, LIGHT, DARK
}

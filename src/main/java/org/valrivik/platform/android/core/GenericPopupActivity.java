package org.valrivik.platform.android.core;

/**
 * The overlay variant of GenericActivity: same extras and hosting, shown as a dialog-like window
 * over the current screen (its theme, set in the manifest, makes the difference).
 */
public class GenericPopupActivity extends GenericActivity {
}

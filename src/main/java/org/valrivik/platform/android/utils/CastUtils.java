/*
 * Reads typed Parcelable and Serializable values out of bundles and intents. The AndroidX compat
 * helpers choose between the type-checked getter and the older one by OS level, and serializable
 * extras get the same choice made by hand.
 */
package org.valrivik.platform.android.utils;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.IntentCompat;
import androidx.core.os.BundleCompat;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Typed reads from bundles and intents, through the type-safe getters where the OS has them.
 */
public class CastUtils {

    public static <T> T getParcelable(Bundle bundle, String key, Class<T> klass) {
        return BundleCompat.getParcelable(bundle, key, klass);
    }

    public static <T> ArrayList<T> getParcelableArrayList(Bundle bundle, String key, Class<T> klass) {
        return BundleCompat.getParcelableArrayList(bundle, key, klass);
    }

    public static <T> T getParcelableExtra(Intent intent, String name, Class<T> klass) {
        return IntentCompat.getParcelableExtra(intent, name, klass);
    }

    public static <T extends Serializable> T getSerializableExtra(Intent intent, String name, Class<T> klass) {
        // TIRAMISU (API 33) is the first level with the class-taking getSerializableExtra.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return intent.getSerializableExtra(name, klass);
        }
        // Older levels read the untyped value; klass.cast passes null through and throws
        // ClassCastException for a value of another type.
        return klass.cast(intent.getSerializableExtra(name));
    }
}

package org.valrivik.test;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The manifest and the resource APK that aapt builds reach Robolectric. */
@RunWith(AppTestRunner.class)
public class BuildTest {
    @Test
    public void appResourcesResolve() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("ValriVik", context.getString(org.valrivik.platform.android.R.string.app_name));
    }
}

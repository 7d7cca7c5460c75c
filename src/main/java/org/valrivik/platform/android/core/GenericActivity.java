/*
 * Reads three extras and passes them to hostFragment. That method sets the generic layout, sets up
 * the toolbar or hides it, and adds the fragment. hostFragment is static and takes the activity as
 * a parameter, so other ValriVikActivity subclasses can host a fragment the same way.
 */
package org.valrivik.platform.android.core;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.appbar.MaterialToolbar;

import org.valrivik.platform.android.R;
import org.valrivik.platform.android.utils.CastUtils;

/**
 * Hosts any ValriVikFragment named in its extras: FRAGMENT_CLASS_KEY (the fragment class),
 * FRAGMENT_ARGS_KEY (its arguments) and IS_HEADLESS_KEY (no toolbar when true). Started by
 * ValriVikActivity.startGenericActivity.
 */
public class GenericActivity extends ValriVikActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The extra is read as a raw Class and cast without a check, so a class that is not a
        // ValriVikFragment fails only when it is instantiated or used.
        final Class<? extends ValriVikFragment> fragmentClass = (Class<? extends ValriVikFragment>) CastUtils.getSerializableExtra(getIntent(), "FRAGMENT_CLASS_KEY", Class.class);
        // IS_HEADLESS_KEY defaults to false, so the toolbar is shown unless the caller asks
        // otherwise; a missing FRAGMENT_ARGS_KEY gives the fragment null arguments.
        hostFragment(this, getIntent().getBooleanExtra("IS_HEADLESS_KEY", false), fragmentClass, getIntent().getBundleExtra("FRAGMENT_ARGS_KEY"), savedInstanceState);
    }

    /**
     * Sets the generic layout on the activity and adds a new fragment of the given class with the
     * given arguments. Unless headless, the toolbar becomes the support action bar with a back
     * button. A recreated activity gets its fragment back from the fragment manager instead.
     */
    static void hostFragment(ValriVikActivity activity, boolean headless, Class<? extends ValriVikFragment> fragmentClass, Bundle args, Bundle savedInstanceState) {
        activity.setContentView(R.layout.sdk_generic_activity);

        final MaterialToolbar toolbar = activity.findViewById(R.id.sdk_toolbar);
        if (headless) {
            toolbar.setVisibility(View.GONE);
        } else {
            activity.setSupportActionBar(toolbar);
            activity.setupBackButton(toolbar);
        }

        // After recreation the fragment manager restores the earlier fragment into
        // sdk_generic_body, so adding a new one here would stack a second copy.
        if (savedInstanceState == null) {
            final FragmentManager fm = activity.getSupportFragmentManager();
            // Created through the activity's FragmentFactory from the class name, the same path
            // the manager uses when it restores the fragment later.
            final Fragment fragment = fm.getFragmentFactory().instantiate(activity.getClassLoader(), fragmentClass.getName());
            // Arguments are set before the transaction so the fragment has them by its own
            // onCreate.
            fragment.setArguments(args);
            fm.beginTransaction().add(R.id.sdk_generic_body, fragment).commit();
        }
    }
}

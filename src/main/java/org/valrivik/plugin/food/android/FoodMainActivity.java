/*
 * Opens the restaurant list screen: the activity hosts FoodMainFragment as its main fragment and
 * reports itself as headless.
 */
package org.valrivik.plugin.food.android;

import org.valrivik.platform.android.core.ValriVikFragment;
import org.valrivik.platform.android.core.ValriVikUriActivity;

/**
 * Shows the restaurant list ({@code <pc_scheme>://food.plugin.valrivik.org/show}). The
 * fragment has its own toolbar, so the screen is headless.
 */
public class FoodMainActivity extends ValriVikUriActivity {
    @Override
    protected Class<? extends ValriVikFragment> mainFragment() {
        return FoodMainFragment.class;
    }

    @Override
    protected boolean headless() {
        return true;
    }
}

/*
 * Same shape as the balance activity but for CamiproCardsFragment: the ValriVikUriActivity base
 * does all the hosting, and the two overrides only return fixed answers.
 */
package org.valrivik.plugin.camipro.android;

import org.valrivik.platform.android.core.ValriVikFragment;
import org.valrivik.platform.android.core.ValriVikUriActivity;

/**
 * Shows CamiproCardsFragment as its main fragment; headless() returns false.
 */
public class CamiproCardsActivity extends ValriVikUriActivity {
    @Override
    protected Class<? extends ValriVikFragment> mainFragment() {
        return CamiproCardsFragment.class;
    }

    @Override
    protected boolean headless() {
        return false;
    }
}

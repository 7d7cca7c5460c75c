/*
 * Launches CamiproRechargeFragment as the main fragment of a URI-driven activity that is not
 * headless.
 */
package org.valrivik.plugin.camipro.android;

import org.valrivik.platform.android.core.ValriVikFragment;
import org.valrivik.platform.android.core.ValriVikUriActivity;

public class CamiproRechargeActivity extends ValriVikUriActivity {
    @Override
    protected Class<? extends ValriVikFragment> mainFragment() {
        return CamiproRechargeFragment.class;
    }

    @Override
    protected boolean headless() {
        return false;
    }
}

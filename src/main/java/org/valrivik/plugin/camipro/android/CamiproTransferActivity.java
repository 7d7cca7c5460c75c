/*
 * Launches CamiproTransferFragment as the main fragment of a URI-driven activity that is not
 * headless.
 */
package org.valrivik.plugin.camipro.android;

import org.valrivik.platform.android.core.ValriVikFragment;
import org.valrivik.platform.android.core.ValriVikUriActivity;

public class CamiproTransferActivity extends ValriVikUriActivity {
    @Override
    protected Class<? extends ValriVikFragment> mainFragment() {
        return CamiproTransferFragment.class;
    }

    @Override
    protected boolean headless() {
        return false;
    }
}

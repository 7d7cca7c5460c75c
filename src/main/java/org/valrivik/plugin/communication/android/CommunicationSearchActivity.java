/*
 * Declares the search screen's fragment and keeps the screen visible. It does not override
 * fragmentArguments, leaving the URL's query to the fragment.
 */
package org.valrivik.plugin.communication.android;

import org.valrivik.platform.android.core.ValriVikFragment;
import org.valrivik.platform.android.core.ValriVikUriActivity;

/**
 * The search screen, reached by {@code <pc_scheme>://communication.plugin.valrivik.org/searchMessages[?q=<query>]}:
 * hosts CommunicationSearchMessagesFragment, which reads the query from the URL.
 */
public class CommunicationSearchActivity extends ValriVikUriActivity {
    @Override
    protected Class<? extends ValriVikFragment> mainFragment() {
        return CommunicationSearchMessagesFragment.class;
    }

    @Override
    protected boolean headless() {
        return false;
    }
}

/*
 * Turns the URL's folder parameter into the arguments of CommunicationMessagesFragment on a
 * visible, non-headless screen.
 */
package org.valrivik.plugin.communication.android;

import android.net.Uri;
import android.os.Bundle;

import org.valrivik.platform.android.core.ValriVikFragment;
import org.valrivik.platform.android.core.ValriVikUriActivity;
import org.valrivik.plugin.communication.thrift.CommMessageFolder;

/**
 * The folder screen, reached by {@code <pc_scheme>://communication.plugin.valrivik.org/messages?folder=<FOLDER>}:
 * hosts CommunicationMessagesFragment for the folder named in the URL (its enum constant name,
 * as in refreshFolder), the inbox when the URL names none.
 */
public class CommunicationMessagesActivity extends ValriVikUriActivity {
    @Override
    protected Class<? extends ValriVikFragment> mainFragment() {
        return CommunicationMessagesFragment.class;
    }

    @Override
    protected boolean headless() {
        return false;
    }

    @Override
    protected Bundle fragmentArguments(Uri data) {
        // A missing URL and a missing parameter are both treated as naming no folder.
        final String folderName = data == null ? null : data.getQueryParameter("folder");
        // valueOf is case-sensitive and throws IllegalArgumentException for a name with no
        // constant; for example folder=inbox fails where INBOX works.
        final CommMessageFolder folder = folderName == null ? CommMessageFolder.INBOX : CommMessageFolder.valueOf(folderName);
        // Builds a fragment only to reuse the argument Bundle that newInstance prepares for it.
        return CommunicationMessagesFragment.newInstance(folder).getArguments();
    }
}

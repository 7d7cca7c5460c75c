package org.valrivik.plugin.communication.android;

import android.net.Uri;
import android.os.Bundle;

import com.google.android.material.appbar.MaterialToolbar;

import java.util.List;

import org.valrivik.platform.android.core.ValriVikActivity;
import org.valrivik.plugin.communication.R;
import org.valrivik.plugin.communication.thrift.CommMessageFolder;

/**
 * The folder screen, reached by {@code <pc_scheme>://communication.plugin.valrivik.org/messages?folder=<FOLDER>}:
 * hosts CommunicationMessagesFragment for the folder named in the URL (its enum constant name,
 * as in refreshFolder), the inbox when the URL names none.
 */
public class CommunicationMessagesActivity extends ValriVikActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An externally opened URL makes the base class reopen it and finish this activity.
        if (isFinishing()) {
            return;
        }

        setContentView(R.layout.sdk_generic_activity);
        final MaterialToolbar toolbar = findViewById(R.id.sdk_toolbar);
        setSupportActionBar(toolbar);
        setupBackButton(toolbar);

        if (savedInstanceState == null) {
            final String folderName = getIntent().getData() == null ? null : getIntent().getData().getQueryParameter("folder");
            final CommMessageFolder folder = folderName == null ? CommMessageFolder.INBOX : CommMessageFolder.valueOf(folderName);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.sdk_generic_body, CommunicationMessagesFragment.newInstance(folder))
                    .commit();
        }
    }

    /**
     * Without a variant in the extras, it is read from the URL, as for the other URL screens.
     */
    @Override
    protected String provideVariant() {
        final Uri data = getIntent().getData();
        if (data == null) {
            return null;
        }
        final List<String> segments = data.getPathSegments();
        return segments.size() > 1 ? segments.get(0) : null;
    }
}

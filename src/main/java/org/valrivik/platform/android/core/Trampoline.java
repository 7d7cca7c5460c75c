/*
 * Opens one URL from a fresh task and then leaves, so that it never stays in the back stack under
 * the screen it opened.
 */
package org.valrivik.platform.android.core;

import android.os.Bundle;

/**
 * Started in a new, cleared task for URLs with createStack. It opens the URL given in extra
 * EXTRA_OPENURL_KEY from itself, so the opened screen starts a new stack in this task, and
 * finishes.
 */
public class Trampoline extends ValriVikActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        openUrl(getIntent().getStringExtra("EXTRA_OPENURL_KEY"));
        // Finishing right after openUrl removes this screen, which shows nothing, from the task
        // while the started screen stays.
        finish();
    }
}

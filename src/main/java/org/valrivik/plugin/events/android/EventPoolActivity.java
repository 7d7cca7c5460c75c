/*
 * Turns an app URL into the event pool screen. fragmentArguments layers poolId, every tagId,
 * categId and userTicket over the base class's arguments under EventPoolFragment's keys.
 * mainFragment names that fragment, and headless reports true.
 */
package org.valrivik.plugin.events.android;

import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.valrivik.platform.android.core.ValriVikFragment;
import org.valrivik.platform.android.core.ValriVikUriActivity;

/**
 * Shows an event pool from an app URL, e.g.
 * {@code <pc_scheme>://events.plugin.valrivik.org/showEventPool?poolId=..&categId=..&tagId=..&userTicket=..}.
 * EventPoolFragment reads its arguments, not the URL, so the URL's parameters are copied into its
 * ARG_* arguments. It has its own toolbar, so the screen is headless.
 */
public class EventPoolActivity extends ValriVikUriActivity {
    @Override
    protected Bundle fragmentArguments(Uri uri) {
        // Starts from the base arguments, so the query values are added on top and replace any
        // base value under the same key.
        Bundle args = super.fragmentArguments(uri);
        if (uri == null) {
            return args;
        }
        String poolId = uri.getQueryParameter("poolId");
        // poolId is stored only when present, so otherwise a base value under that key is kept.
        if (poolId != null) {
            args.putString(EventPoolFragment.ARG_POOL_ID_KEY, poolId);
        }
        List<String> tagIds = uri.getQueryParameters("tagId");
        // A repeated parameter gives one id per occurrence; for example, tagId=a&tagId=b yields
        // [a, b]. The ids are copied into an ArrayList because putStringArrayList takes one.
        if (!tagIds.isEmpty()) {
            args.putStringArrayList(EventPoolFragment.ARG_TAG_IDS_KEY, new ArrayList<>(tagIds));
        }
        // Unlike poolId, these two are always put, as null when the parameter is missing, which
        // replaces any base value.
        args.putString(EventPoolFragment.ARG_CATEG_ID_KEY, uri.getQueryParameter("categId"));
        args.putString(EventPoolFragment.ARG_USER_TICKET_KEY, uri.getQueryParameter("userTicket"));
        return args;
    }

    @Override
    protected Class<? extends ValriVikFragment> mainFragment() {
        return EventPoolFragment.class;
    }

    @Override
    protected boolean headless() {
        return true;
    }
}

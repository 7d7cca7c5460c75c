/*
 * Widens the layout window of a vertical RecyclerView list by one view height on each side.
 */
package org.valrivik.platform.android.utils;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A vertical LinearLayoutManager that also lays out one screen of rows beyond each edge, so
 * rows with heavy content (images, web views) are ready before they scroll into view.
 */
public class PreCachingLayoutManager extends LinearLayoutManager {

    public PreCachingLayoutManager(Context context) {
        super(context);
    }

    @Override
    protected void calculateExtraLayoutSpace(@NonNull RecyclerView.State state, @NonNull int[] extraLayoutSpace) {
        // getHeight is the RecyclerView's own height and is 0 before its first layout, so nothing
        // extra is laid out then; a 1920 px list lays out 1920 px above and below its visible
        // rows.
        int extra = getHeight();
        // Index 0 is the space before the visible area (top) and index 1 the space after it
        // (bottom).
        extraLayoutSpace[0] = extra;
        extraLayoutSpace[1] = extra;
    }
}

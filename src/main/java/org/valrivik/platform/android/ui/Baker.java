/*
 * Supplies the factories that create list cell views; CellDefiner keeps one and RecyclerAdapter
 * calls it when a new view holder is needed.
 */
package org.valrivik.platform.android.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;

/**
 * Makes ("bakes") the view of a list cell. The baked view itself becomes the RecyclerView item
 * view.
 */
public class Baker {

    /** Creates a new cell view for the given parent, without attaching it. */
    @FunctionalInterface
    public interface Iface {
        View bake(ViewGroup parent);
    }

    /** A baker that inflates the given layout into the parent's context. */
    public static Iface of(@LayoutRes int layout) {
        // attachToRoot is false: the parent's layout params are applied, but RecyclerView adds the
        // view itself.
        return parent -> LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
    }
}

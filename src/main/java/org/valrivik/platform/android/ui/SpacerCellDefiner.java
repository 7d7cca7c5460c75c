/*
 * Builds a blank list row in code instead of inflating a layout, then sizes it per item at bind
 * time.
 */
package org.valrivik.platform.android.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.annimon.stream.function.Function;

import org.valrivik.platform.android.utils.DisplayUtils;

/**
 * An empty, full-width cell whose height in dp is computed from its item. The height is set on
 * every bind, since one spacer view may be reused for items of different heights.
 */
public class SpacerCellDefiner<T> extends CellDefiner<T> {

    public SpacerCellDefiner(Context context, Function<T, Integer> heightDp) {
        super(parent -> {
                    View spacer = new View(context);
                    // Starts at zero height; the real height exists only after the first bind.
                    spacer.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
                    return spacer;
                },
                (item, view) -> {
                    view.getLayoutParams().height = DisplayUtils.dp2px(context.getResources().getDisplayMetrics().density, heightDp.apply(item));
                    // Needed because changing the height field of the existing params does not
                    // itself trigger a new layout pass.
                    view.requestLayout();
                });
    }
}

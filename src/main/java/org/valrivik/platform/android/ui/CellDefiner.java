/*
 * Bundles a cell view factory with the binders that RecyclerAdapter calls: bake once per new view
 * holder, and bind each time an item is shown in it.
 */
package org.valrivik.platform.android.ui;

import android.view.View;
import android.view.ViewGroup;

import com.annimon.stream.function.BiConsumer;
import com.annimon.stream.function.Consumer;

import org.valrivik.platform.android.utils.lambdas.TriConsumer;

/**
 * Defines one kind of list cell for RecyclerAdapter: how its view is made (a Baker) and how an
 * item is bound to it. On every bind, in this order:
 * <ol>
 *     <li>the subview binder is called once per listed view id, in array order, with the id, the
 *     item and the subview with that id;</li>
 *     <li>the main binder is called with the item and the whole cell view;</li>
 *     <li>if there is an onClick, a tap on the cell view calls it with the item.</li>
 * </ol>
 * Views are recycled, so binders must set every state they change on every bind.
 */
public class CellDefiner<T> {

    private final Baker.Iface baker;
    private final int[] subviewIds;
    private final TriConsumer<Integer, T, View> subviewBinder;
    /**
     * Not final, so setMainCellViewBinder can add a binder after construction, including to the
     * onClick variant, which starts with none.
     */
    private BiConsumer<T, View> mainCellViewBinder;
    private final Consumer<T> onClick;

    public CellDefiner(Baker.Iface baker) {
        // The cast picks the BiConsumer constructor; a bare null would match both four-argument
        // constructors.
        this(baker, new int[0], null, (BiConsumer<T, View>) null);
    }

    public CellDefiner(Baker.Iface baker, BiConsumer<T, View> mainCellViewBinder) {
        this(baker, new int[0], null, mainCellViewBinder);
    }

    public CellDefiner(Baker.Iface baker, int[] subviewIds, TriConsumer<Integer, T, View> subviewBinder) {
        this(baker, subviewIds, subviewBinder, (BiConsumer<T, View>) null);
    }

    public CellDefiner(Baker.Iface baker, int[] subviewIds, TriConsumer<Integer, T, View> subviewBinder,
                       BiConsumer<T, View> mainCellViewBinder) {
        this.baker = baker;
        this.subviewIds = subviewIds;
        this.subviewBinder = subviewBinder;
        this.mainCellViewBinder = mainCellViewBinder;
        this.onClick = null;
    }

    /**
     * Takes a click handler instead of a main binder; the two are exclusive at construction.
     */
    public CellDefiner(Baker.Iface baker, int[] subviewIds, TriConsumer<Integer, T, View> subviewBinder,
                       Consumer<T> onClick) {
        this.baker = baker;
        this.subviewIds = subviewIds;
        this.subviewBinder = subviewBinder;
        this.mainCellViewBinder = null;
        this.onClick = onClick;
    }

    /** Replaces the binder that gets the item and the whole cell view. */
    public void setMainCellViewBinder(BiConsumer<T, View> mainCellViewBinder) {
        this.mainCellViewBinder = mainCellViewBinder;
    }

    /**
     * Package-private: only code in this package, such as RecyclerAdapter, creates and binds
     * cells.
     */
    View bake(ViewGroup parent) {
        return baker.bake(parent);
    }

    void bind(T item, View cellView) {
        if (subviewBinder != null) {
            for (int id : subviewIds) {
                // A listed id missing from the cell gives the binder a null view, so subview
                // binders should handle that or list only ids the layout has.
                subviewBinder.accept(id, item, cellView.findViewById(id));
            }
        }
        if (mainCellViewBinder != null) {
            mainCellViewBinder.accept(item, cellView);
        }
        if (onClick != null) {
            // The listener captures this bind's item, so a recycled cell reports the current item;
            // it is replaced on every bind.
            cellView.setOnClickListener(v -> onClick.accept(item));
        }
    }
}

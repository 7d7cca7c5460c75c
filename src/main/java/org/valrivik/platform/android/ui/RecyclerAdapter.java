/*
 * Adapts a list of items to RecyclerView by handing cell creation and binding to CellDefiners.
 * getItemViewType picks a type per item, onCreateViewHolder bakes a view with that type's definer,
 * and onBindViewHolder binds with the same definer, so a view and its binder always match.
 * ReorderingTouchHelper changes the item list through onItemMove.
 */
package org.valrivik.platform.android.ui;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.annimon.stream.function.Function;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView adapter over a list of items, whose cells are drawn by CellDefiners chosen by
 * view type. The view type of an item is given by the view type mapper (0 for every item when
 * there is none); a view type without its own definer uses the default definer.
 */
public class RecyclerAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final SparseArray<CellDefiner<T>> cellDefiners = new SparseArray<>();
    private final CellDefiner<T> defaultCellDefiner;
    private Function<T, Integer> viewTypeMapper;
    /**
     * Replaced by setItems, and changed in place by the onItem methods and by callers of getItems.
     */
    private List<T> items = new ArrayList<>();

    /** Without a default definer, every view type in use needs setCellDefinerForType. */
    public RecyclerAdapter() {
        this(null);
    }

    public RecyclerAdapter(CellDefiner<T> defaultCellDefiner) {
        this.defaultCellDefiner = defaultCellDefiner;
    }

    public void setCellDefinerForType(int viewType, CellDefiner<T> cellDefiner) {
        cellDefiners.put(viewType, cellDefiner);
    }

    public void setViewTypeMapper(Function<T, Integer> viewTypeMapper) {
        this.viewTypeMapper = viewTypeMapper;
    }

    /**
     * Shows a copy of the given items. Like every list change made through getItems, it is shown
     * after the caller notifies the adapter (e.g. notifyDataSetChanged).
     */
    public void setItems(List<T> items) {
        // A copy, so later changes to the caller's list do not reach the adapter unnoticed.
        this.items = new ArrayList<>(items);
    }

    /** The live, mutable list shown by the adapter. */
    public List<T> getItems() {
        return items;
    }

    /** Inserts an item at position and animates its arrival. */
    public void onItemAdd(int position, T item) {
        items.add(position, item);
        notifyItemInserted(position);
    }

    /** Removes the item at position and animates its removal. */
    public void onItemDismiss(int position) {
        items.remove(position);
        notifyItemRemoved(position);
    }

    /** Moves the item at fromPosition to toPosition, shifting the ones between. */
    void onItemMove(int fromPosition, int toPosition) {
        // The removed item is reinserted at toPosition of the shortened list. Example: [A, B, C,
        // D] moved from 0 to 2 becomes [B, C, A, D], matching what notifyItemMoved(0, 2) animates.
        items.add(toPosition, items.remove(fromPosition));
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public int getItemViewType(int position) {
        // The mapper must not return null, since the Integer is unboxed here.
        return viewTypeMapper == null ? 0 : viewTypeMapper.apply(items.get(position));
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new RecyclerView.ViewHolder(getCellDefiner(viewType).bake(parent)) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Uses the holder's view type rather than recomputing it, so the definer that baked this
        // view also binds it.
        getCellDefiner(holder.getItemViewType()).bind(items.get(position), holder.itemView);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private CellDefiner<T> getCellDefiner(int viewType) {
        return cellDefiners.get(viewType, defaultCellDefiner);
    }
}

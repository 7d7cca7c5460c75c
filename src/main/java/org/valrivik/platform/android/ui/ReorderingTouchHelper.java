/*
 * Supplies ItemTouchHelper with drag rules: getMovementFlags allows vertical drags for movable
 * types, canDropOver limits targets to movable rows of the same tag group, onMove moves the item
 * in the adapter at once, and clearView reports the finished reorder. The moved flag links these
 * calls across one drag gesture.
 */
package org.valrivik.platform.android.ui;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Lets the user reorder the rows of a RecyclerAdapter by long-press and drag, for use with
 * {@code new ItemTouchHelper(helper).attachToRecyclerView(recyclerView)}.
 * <p>
 * Only rows of the movable cell types can be dragged, and only over other movable rows of the
 * same position tag: a static position tag maps a cell type to a tag, so cell types that share a
 * tag move among each other; all movable types without a tag share one group. Every other row
 * stays in place. onReordered runs once when the user drops a row that was moved.
 */
public class ReorderingTouchHelper extends ItemTouchHelper.Callback {

    private final RecyclerAdapter<?> adapter;
    private final Runnable onReordered;
    private final Map<Integer, Integer> staticPositionTags;
    private final Set<Integer> movableCellTypes;
    private boolean moved = false;

    public ReorderingTouchHelper(RecyclerAdapter<?> adapter, Runnable onReordered, Integer... movableCellTypes) {
        this(adapter, onReordered, Collections.emptyMap(), movableCellTypes);
    }

    public ReorderingTouchHelper(RecyclerAdapter<?> adapter, Runnable onReordered,
                                 Map<Integer, Integer> staticPositionTags, Integer... movableCellTypes) {
        this.adapter = adapter;
        this.onReordered = onReordered;
        this.staticPositionTags = staticPositionTags;
        this.movableCellTypes = new HashSet<>(Arrays.asList(movableCellTypes));
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // Zero swipe flags: rows can only be dragged up or down, never swiped away.
        return movableCellTypes.contains(viewHolder.getItemViewType())
                ? makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0)
                : 0;
    }

    @Override
    public boolean canDropOver(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder current,
                               @NonNull RecyclerView.ViewHolder target) {
        // Example: with tags {1: 10, 2: 10, 3: 20} and types 1, 2, 3 and 4 movable, a type-1 row
        // can drop over type 2 but not type 3; type 4 has no tag, so get returns null and it pairs
        // only with other untagged types.
        return movableCellTypes.contains(target.getItemViewType())
                && Objects.equals(staticPositionTags.get(current.getItemViewType()),
                                  staticPositionTags.get(target.getItemViewType()));
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                          @NonNull RecyclerView.ViewHolder target) {
        // Called for each row passed during a drag, so one gesture may move the item several
        // times; the adapter list is updated each time.
        adapter.onItemMove(viewHolder.getBindingAdapterPosition(), target.getBindingAdapterPosition());
        moved = true;
        return true;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        // Swiping is not enabled by getMovementFlags
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // clearView also runs for a long-press released without a move; the flag limits
        // onReordered to drops that changed the order, and is reset before the callback so it runs
        // once per gesture.
        if (moved) {
            moved = false;
            onReordered.run();
        }
    }
}

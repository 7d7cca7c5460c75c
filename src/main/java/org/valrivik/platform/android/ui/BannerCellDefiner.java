/*
 * Defines a banner list row by giving CellDefiner a binder that fills in the text and wires both
 * taps to the bound item.
 */
package org.valrivik.platform.android.ui;

import android.widget.TextView;

import com.annimon.stream.function.Consumer;
import com.annimon.stream.function.Function;

import org.valrivik.platform.android.R;

/**
 * A banner row (layout sdk_banner_cell): a message in the accent color with a close button. A
 * tap on the banner calls onTap, a tap on the close button calls onDismiss; removing the row is
 * up to onDismiss.
 */
public class BannerCellDefiner<T> extends CellDefiner<T> {

    public BannerCellDefiner(Function<T, String> text, Consumer<T> onTap, Consumer<T> onDismiss) {
        super(Baker.of(R.layout.sdk_banner_cell), (item, cell) -> {
            ((TextView) cell.findViewById(R.id.sdk_banner_text)).setText(text.apply(item));
            // Listeners are set again on every bind, so a recycled row always reports the item it
            // now shows, not an earlier one.
            cell.setOnClickListener(v -> onTap.accept(item));
            cell.findViewById(R.id.sdk_banner_dismiss).setOnClickListener(v -> onDismiss.accept(item));
        });
    }
}

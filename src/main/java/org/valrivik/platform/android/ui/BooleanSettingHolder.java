/*
 * Holds the data of one toggle row and defines the list cell that shows it; the cell reads a
 * holder on each bind and reports flips back through that holder's onChanged.
 */
package org.valrivik.platform.android.ui;

import android.widget.CompoundButton;
import android.widget.TextView;

import com.annimon.stream.function.Consumer;
import com.annimon.stream.function.Function;

import org.valrivik.platform.android.R;

/**
 * One on/off setting of a toggle list (DialogUtils2.showTogglePopup): its label, its current
 * value and what to do when the user flips it.
 */
public class BooleanSettingHolder {

    public final CharSequence title;
    /**
     * The value shown when the row is bound; it does not follow later flips, so rebinding the same
     * holder shows this value again.
     */
    public final boolean checked;
    public final Consumer<Boolean> onChanged;

    public BooleanSettingHolder(CharSequence title, boolean checked, Consumer<Boolean> onChanged) {
        this.title = title;
        this.checked = checked;
        this.onChanged = onChanged;
    }

    /**
     * Cells of layout sdk_boolean_setting: the label and a switch. Tapping anywhere on the row
     * flips the switch, which calls the holder's onChanged with the new value.
     */
    public static <T> CellDefiner<T> getCellDefiner(Function<T, BooleanSettingHolder> holderOf) {
        return new CellDefiner<>(Baker.of(R.layout.sdk_boolean_setting), (item, cell) -> {
            BooleanSettingHolder holder = holderOf.apply(item);
            ((TextView) cell.findViewById(R.id.sdk_boolean_setting_title)).setText(holder.title);
            CompoundButton toggle = cell.findViewById(R.id.sdk_boolean_setting_switch);
            // Cleared first, so that setting the value of a recycled row does not fire the
            // previous item's listener.
            toggle.setOnCheckedChangeListener(null);
            // Set before the new listener is attached, so showing the value never calls onChanged.
            toggle.setChecked(holder.checked);
            toggle.setOnCheckedChangeListener((button, isChecked) -> holder.onChanged.accept(isChecked));
            // toggle() flips the switch and fires the listener above, so a tap on the row and a
            // tap on the switch both reach onChanged.
            cell.setOnClickListener(v -> toggle.toggle());
        });
    }
}

/*
 * Binds a message row through two binders, each reading the entry anew through entryOf. The first
 * runs once per listed view id and fills that TextView. The second sets the tap action for the
 * whole cell. Optional texts hide their view when null, so missing lines take no space.
 */
package org.valrivik.plugin.communication.android.ui;

import android.view.View;
import android.widget.TextView;

import com.annimon.stream.function.Function;

import org.valrivik.platform.android.core.ValriVikActivity;
import org.valrivik.platform.android.core.ValriVikFragment;
import org.valrivik.platform.android.ui.Baker;
import org.valrivik.platform.android.ui.CellDefiner;
import org.valrivik.platform.android.utils.DateFormatUtils;
import org.valrivik.plugin.communication.R;
import org.valrivik.plugin.communication.thrift.CommIdentifiableEntry;

/**
 * A message row: the other party and the date, then the subject and the start of the body. A tap
 * opens the message's URL. setMainCellViewBinder replaces that tap handling (the texts are bound
 * separately).
 */
public class MessageCellDefiner<T> extends CellDefiner<T> {

    public MessageCellDefiner(ValriVikFragment fragment, Function<T, CommIdentifiableEntry> entryOf) {
        // The id array lists the views the first binder fills; any id not matched by the first
        // three branches is treated as the body view.
        super(Baker.of(R.layout.communication_message_cell),
                new int[]{R.id.communication_message_contact, R.id.communication_message_date,
                        R.id.communication_message_subject, R.id.communication_message_body},
                (id, item, view) -> {
                    CommIdentifiableEntry entry = entryOf.apply(item);
                    TextView text = (TextView) view;
                    if (id == R.id.communication_message_contact) {
                        // The contact always stays visible, even when null, because it skips
                        // setOptionalText.
                        text.setText(entry.contact);
                    } else if (id == R.id.communication_message_date) {
                        // The date is formatted only when present; otherwise the date view is
                        // hidden.
                        setOptionalText(text, entry.date == null ? null : DateFormatUtils.formatDateTime(view.getContext(), entry.date, true));
                    } else if (id == R.id.communication_message_subject) {
                        setOptionalText(text, entry.subject);
                    } else {
                        setOptionalText(text, entry.body);
                    }
                },
                (item, cell) -> {
                    CommIdentifiableEntry entry = entryOf.apply(item);
                    // Clearing both the listener and the clickable state stops a view bound
                    // earlier for a message with a URL from staying tappable.
                    if (entry.url == null) {
                        cell.setOnClickListener(null);
                        cell.setClickable(false);
                    } else {
                        cell.setOnClickListener(v -> {
                            // Tracks the message id, not its URL as the banner row does.
                            fragment.trackEvent("OpenMessage", entry.id);
                            fragment.safeCallOnParent(ValriVikActivity.class, activity -> activity.openUrl(entry.url));
                        });
                    }
                });
    }

    /**
     * Shows the view only when the text is non-null; an empty string still leaves it visible.
     */
    private static void setOptionalText(TextView view, String text) {
        view.setText(text);
        view.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }
}

/*
 * Inflates the amount layout and recomputes the button state and the status line from the field
 * text on every edit. getAmount parses the text and getStatusText lets subclasses add the status
 * line. The money formatter is fetched once in onCreate for subclasses to format amounts.
 */
package org.valrivik.platform.android.core;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.text.DecimalFormat;

import org.valrivik.platform.android.R;

/**
 * Base of the screens where the user enters an amount of money (recharge, transfer): an info line,
 * the amount field with the currency, a status line and the action button. Subclasses set the info
 * text, the button's text and action, and may override {@link #getStatusText(double)}.
 *
 * The button is enabled only while the entered amount is above zero (an empty field counts as
 * zero).
 */
public class GenericAmountFragment extends ValriVikFragment {

    protected DecimalFormat formatter;
    protected TextView infoText;
    protected EditText fieldValue;
    protected Button button;
    private TextView statusText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched before onCreateView, so subclasses can use it when they fill infoText or the
        // status line.
        formatter = safeFunctionCallOnParent(GlobalContext.class, GlobalContext::getMoneyFormatter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.sdk_2_amount, container, false);
        infoText = v.findViewById(R.id.sdk_2_amount_info);
        fieldValue = v.findViewById(R.id.sdk_2_amount_value);
        statusText = v.findViewById(R.id.sdk_2_amount_status);
        button = v.findViewById(R.id.sdk_2_amount_button);

        fieldValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateAmount(s);
            }
        });
        // Runs once at creation so the button and status line already match any text the field
        // holds (for example text restored by the system) before the first edit.
        updateAmount(fieldValue.getText());
        return v;
    }

    /** Enables the button and shows the status line for a positive amount only. */
    private void updateAmount(CharSequence text) {
        final double amount = getAmount(text);
        // Negative and zero amounts both disable the button; "NaN" also parses but fails the
        // comparison, so it disables it too.
        button.setEnabled(amount > 0);
        final String status = amount > 0 ? getStatusText(amount) : null;
        statusText.setVisibility(status == null ? View.GONE : View.VISIBLE);
        // Setting null clears any old status, so the line never shows a stale text when it becomes
        // visible again.
        statusText.setText(status);
    }

    /**
     * The amount in the field: "12.5" and "12,5" give 12.5; an empty or unreadable text gives 0.
     */
    public double getAmount(CharSequence text) {
        try {
            // Trimming comes first, so " 7 " gives 7; "1,234.5" becomes "1.234.5", which fails to
            // parse and so gives 0.
            return Double.parseDouble(text.toString().trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The status line shown under the field for the entered amount; null (the default) shows
     * none.
     */
    public String getStatusText(double amount) {
        // Only called for positive amounts, so overrides need not handle zero or negatives.
        return null;
    }
}

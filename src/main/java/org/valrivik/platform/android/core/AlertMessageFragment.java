/*
 * Fills the alert layout from the fragment arguments: the title is optional and the message is
 * always set. The OK button calls goBack.
 */
package org.valrivik.platform.android.core;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.valrivik.platform.android.R;

/**
 * Shows a message (argument ALERT_MESSAGE) under an optional title (ALERT_TITLE); OK closes it.
 * Opened by the platform URL /showText in the popup activity.
 */
public class AlertMessageFragment extends ValriVikFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.sdk_alert_message, container, false);
        final Bundle args = getArguments();

        final TextView title = v.findViewById(R.id.sdk_alert_title);
        final String titleText = args.getString("ALERT_TITLE");
        // A missing title hides the view entirely instead of leaving an empty line above the
        // message.
        if (titleText == null) {
            title.setVisibility(View.GONE);
        } else {
            title.setText(titleText);
        }

        ((TextView) v.findViewById(R.id.sdk_alert_message)).setText(args.getString("ALERT_MESSAGE"));
        // The OK button is the only close action wired up here.
        v.findViewById(R.id.sdk_alert_ok).setOnClickListener(b -> goBack());

        return v;
    }
}

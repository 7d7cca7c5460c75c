package org.valrivik.plugin.survey.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.List;

/**
 * Receives the silent survey URLs ({@code <pc_scheme>://survey.plugin.valrivik.org/[<variant>/]refreshSurvey?id=<formId>[&resetAnswers=1]},
 * which GlobalContext.openUrl broadcasts) and hands each to the open survey screens as the local
 * broadcast {@code SILENT_URI_BROADCAST_survey_<variant>_<endpoint>} with the URL in SILENT_URI.
 */
public class SurveySilentUriReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Uri uri = intent.getData();
        List<String> segments = uri.getPathSegments();
        String variant = segments.size() > 1 ? segments.get(0) : null;
        String endpoint = segments.get(segments.size() - 1);
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent("SILENT_URI_BROADCAST_survey_" + variant + "_" + endpoint).putExtra("SILENT_URI", uri));
    }
}

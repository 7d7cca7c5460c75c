/*
 * Asks the server to print a file and waits on a progress screen, then ends the host activity with
 * the outcome. onCreate reads the file and gets the worker. It also installs a back interceptor
 * that cancels the call and returns RESULT_CANCELED; the cancel button goes through the activity's
 * back handling. Each onResume calls updateDisplay, which sends a print request holding only the
 * file URL and subscribes to it, and onPause drops those subscriptions. On success the activity
 * gets RESULT_OK with the print job id and a display name.
 */
package org.valrivik.plugin.moodle.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import org.valrivik.platform.android.core.ValriVikActivity;
import org.valrivik.platform.android.core.ValriVikFragment;
import org.valrivik.platform.android.io.ObservableThriftCall;
import org.valrivik.platform.android.utils.CastUtils;
import org.valrivik.plugin.moodle.R;
import org.valrivik.plugin.moodle.thrift.MoodleFile2;
import org.valrivik.plugin.moodle.thrift.MoodlePrintFileRequest2;
import org.valrivik.plugin.moodle.thrift.MoodlePrintFileResponse2;
import org.valrivik.plugin.moodle.thrift.MoodleServiceClient;

import rx.subscriptions.CompositeSubscription;

import timber.log.Timber;

public class MoodleFilePrintFragment extends ValriVikFragment {
    public static final String ARG_FILE_KEY = "FILE";
    public static final String EXTRA_FILE_PRINT_ID_KEY = "FILE_PRINT_ID";
    public static final String EXTRA_FILE_NAME_KEY = "FILE_NAME";

    private MoodleFile2 moodleFile;

    private MoodleMainWorker worker = null;

    private ProgressBar progressBar = null;

    /**
     * Observers bound to the view: cleared on pause and again at the start of each updateDisplay.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();
    /**
     * Cancel handles kept apart from the observers, so leaving the screen temporarily does not
     * cancel the print request; only the back interceptor clears them.
     */
    private CompositeSubscription cancelSubscriptions = new CompositeSubscription();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        // Arguments must be present; no null check is made. No course id is read, since the
        // request needs only the URL.
        this.moodleFile = CastUtils.getParcelable(args, ARG_FILE_KEY, MoodleFile2.class);

        this.worker = createOrGetWorker(this, MoodleMainWorker.class);

        safeCallOnParent(ValriVikActivity.class, a -> {
            a.setFinishOnTouchOutside(false);
            a.setBackButtonInterceptor(() -> {
                // Cancel the running call and stop observing it
                cancelSubscriptions.clear();
                subscriptions.clear();

                a.setResult(Activity.RESULT_CANCELED, new Intent("moodle.file.print.canceled"));
                a.finish();
                return true;
            });
        });
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.sdk_2_operation_in_progress, container, false);

        // set up view target
        TextView tv = v.findViewById(R.id.sdk_2_operation_name);
        this.progressBar = v.findViewById(R.id.sdk_2_operation_progress);
        tv.setText(getString(R.string.moodle_preparing_file, this.moodleFile.name));
        // Sends the click to the activity's back handling, where onCreate installed its
        // interceptor.
        v.findViewById(R.id.sdk_2_operation_cancel).setOnClickListener((clicked) ->
                safeCallOnParent(ValriVikActivity.class, ValriVikActivity::onBackPressed));

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        this.updateDisplay();
    }

    @Override
    public void onPause() {
        super.onPause();
        this.subscriptions.clear();
    }

    private void updateDisplay() {
        this.subscriptions.clear();

        // The request carries only the file URL; name and extension are not sent.
        MoodlePrintFileRequest2 req = new MoodlePrintFileRequest2.Builder()
                .fileUrl(this.moodleFile.url)
                .build();

        ObservableThriftCall call = worker.methodCall(
                MoodleServiceClient.PrintFileCall.class,
                req);

        RequestObserver<MoodlePrintFileResponse2> observer = new RequestObserver<MoodlePrintFileResponse2>() {
            @Override
            public void onErrorRetry() {
                // A retry builds a fresh request and call through updateDisplay, after clearing
                // the current observers.
                updateDisplay();
            }

            @Override
            public void onEmit(MoodlePrintFileResponse2 resp) {
                Timber.v("resp: " + resp);
                safeCallOnParent(ValriVikActivity.class, a -> {
                    Intent printCompleteIntent = new Intent();
                    // Stored as a primitive long extra, so the receiver must read it with
                    // getLongExtra.
                    printCompleteIntent.putExtra(MoodleFilePrintFragment.EXTRA_FILE_PRINT_ID_KEY, resp.printJobId.longValue());
                    // The name comes from the file URL through getPrettyName, whereas the download
                    // screen returns the file's own name field.
                    printCompleteIntent.putExtra(MoodleFilePrintFragment.EXTRA_FILE_NAME_KEY, MoodleMainWorker.getPrettyName(MoodleFilePrintFragment.this.moodleFile.url));
                    a.setResult(Activity.RESULT_OK, printCompleteIntent);
                    a.finish();
                });
            }
        };

        // The progress bar only reflects whether the call is working, with no progress fraction.
        subscriptions.add(call.subscribeToWorkingStateChange(ObservableThriftCall.getGlueFor(this.progressBar)));
        subscriptions.add(call.subscribeToData(observer));
        cancelSubscriptions.add(call.cancelOnUnsubscribe());
    }

    @Override
    protected String provideScreenName() {
        return "/moodle/sections/filePrint";
    }
}

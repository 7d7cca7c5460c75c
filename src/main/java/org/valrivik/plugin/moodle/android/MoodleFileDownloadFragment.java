/*
 * Runs a file download as a blocking progress screen and ends the host activity with the result.
 * onCreate reads the file and course id from the arguments and gets the worker. It also installs a
 * back interceptor that cancels the call and finishes with RESULT_CANCELED; the cancel button goes
 * through the activity's back handling. Each onResume calls updateDisplay, which requests the
 * download and subscribes to it, and onPause drops those subscriptions. On success the activity
 * receives RESULT_OK with the local file path and name.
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
import org.valrivik.platform.android.io.ObservableRawCall;
import org.valrivik.platform.android.utils.CastUtils;
import org.valrivik.platform.android.utils.TrackingProgressOption;
import org.valrivik.plugin.moodle.R;
import org.valrivik.plugin.moodle.android.utils.DownloadFileCall;
import org.valrivik.plugin.moodle.thrift.MoodleFile2;
import org.valrivik.plugin.moodle.thrift.MoodleStatusCode2;

import rx.subscriptions.CompositeSubscription;

import timber.log.Timber;

public class MoodleFileDownloadFragment extends ValriVikFragment {
    public static final String ARG_FILE_KEY = "FILE";
    public static final String EXTRA_FILE_PATH_KEY = "FILE_PATH";
    public static final String EXTRA_FILE_NAME_KEY = "FILE_NAME";

    private MoodleFile2 moodleFile;
    private String courseId;

    private MoodleMainWorker worker = null;

    private ProgressBar progressBar = null;

    /**
     * Holds the view-bound observers: cleared on pause and before each new subscription.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();
    /**
     * Holds only the cancel-on-unsubscribe handles. It is cleared only on back press, so pausing
     * stops observing without cancelling the download.
     */
    private CompositeSubscription cancelSubscriptions = new CompositeSubscription();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        // Arguments must be present; they are read here without a null check.
        this.moodleFile = CastUtils.getParcelable(args, ARG_FILE_KEY, MoodleFile2.class);
        this.courseId = args.getString(MoodleCourseMainFragment.ARG_COURSE_ID_KEY);

        this.worker = createOrGetWorker(this, MoodleMainWorker.class);

        safeCallOnParent(ValriVikActivity.class, a -> {
            a.setFinishOnTouchOutside(false);
            a.setBackButtonInterceptor(() -> {
                // Cancel the running call and stop observing it
                cancelSubscriptions.clear();
                subscriptions.clear();

                a.setResult(Activity.RESULT_CANCELED, new Intent("moodle.file.download.canceled"));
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
        tv.setText(getString(R.string.moodle_downloading_file, this.moodleFile.name));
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

        // TODO: find a better solution
        MoodleFile2 moodleFile2 = new MoodleFile2.Builder()
                .icon(this.courseId) // Hack to avoid sending the course Id in yet another parameter
                .url(this.moodleFile.url)
                .name(this.moodleFile.name)
                .extension(this.moodleFile.extension)
                .build();

        ObservableRawCall call = worker.methodCall(
                DownloadFileCall.class,
                moodleFile2);

        // A retry goes back through updateDisplay, which clears the current observers before
        // making a new call.
        RequestObserver<MoodleStatusCode2> observer = new RequestObserver<MoodleStatusCode2>() {
            @Override
            public void onErrorRetry() {
                updateDisplay();
            }

            @Override
            public void onEmit(MoodleStatusCode2 resp) {
                Timber.v("resp: " + resp);
                safeCallOnParent(ValriVikActivity.class, a -> {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra(MoodleFileDownloadFragment.EXTRA_FILE_PATH_KEY,
                            MoodleMainWorker.getLocalPath(a, moodleFile, courseId, false));
                    resultIntent.putExtra(MoodleFileDownloadFragment.EXTRA_FILE_NAME_KEY, moodleFile.name);
                    a.setResult(Activity.RESULT_OK, resultIntent);
                    a.finish();
                });
            }
        };

        // The progress bar follows download progress, not just a working/idle state.
        subscriptions.add(call.subscribeToWorkingProgressChange(ObservableRawCall.getGlueFor(this.progressBar), TrackingProgressOption.TRACKING_DOWNLOAD));
        subscriptions.add(call.subscribeToData(observer));
        // One handle is added on every updateDisplay call, and all of them are cleared together
        // only by the back interceptor.
        cancelSubscriptions.add(call.cancelOnUnsubscribe());
    }

    @Override
    protected String provideScreenName() {
        return "/moodle/sections/fileDownload";
    }
}

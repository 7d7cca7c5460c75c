/*
 * Submits one forum post from a progress popup and reports the outcome to its host activity.
 * onCreate builds the request and gets the worker. onResume calls submit, and onPause stops
 * observing, so each resume subscribes again. A reply finishes with RESULT_OK, while cancel and
 * back both go through the back interceptor, which cancels, stops observing and finishes with
 * RESULT_CANCELED.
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

import org.valrivik.platform.android.core.ValriVikActivity;
import org.valrivik.platform.android.core.ValriVikFragment;
import org.valrivik.platform.android.io.ObservableThriftCall;
import org.valrivik.plugin.moodle.R;
import org.valrivik.plugin.moodle.thrift.MoodleServiceClient;
import org.valrivik.plugin.moodle.thrift.MoodleSubmitPostRequest2;
import org.valrivik.plugin.moodle.thrift.MoodleSubmitPostResponse2;

import rx.subscriptions.CompositeSubscription;

import timber.log.Timber;

/**
 * Progress popup that submits one forum post: a reply to the post EXTRA_ID, or (EXTRA_IS_DISCUSSION)
 * a new discussion in the forum EXTRA_ID, with EXTRA_SUBJECT and EXTRA_MESSAGE. It finishes its
 * host with RESULT_OK once the post is made, or with RESULT_CANCELED on back or cancel.
 */
public class MoodleForumSubmissionFragment extends ValriVikFragment {

    /**
     * Built once from the arguments; every retry and every resume submits this same request.
     */
    private MoodleSubmitPostRequest2 request;

    private MoodleForumWorker worker = null;

    /**
     * Holds the data subscription. It is cleared before each submit, on pause and on back.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();
    /** Kept apart from subscriptions: onPause stops observing, only back cancels the call. */
    private CompositeSubscription cancelSubscriptions = new CompositeSubscription();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Missing string arguments reach the builder as null, and a missing EXTRA_IS_DISCUSSION
        // reads as false.
        request = new MoodleSubmitPostRequest2.Builder()
                .id(args.getString("EXTRA_ID"))
                .subject(args.getString("EXTRA_SUBJECT"))
                .message(args.getString("EXTRA_MESSAGE"))
                .isDiscussion(args.getBoolean("EXTRA_IS_DISCUSSION"))
                .build();

        worker = createOrGetWorker(this, MoodleForumWorker.class);

        safeCallOnParent(ValriVikActivity.class, a -> {
            // Touching outside must not close the popup, so the only ways out are a reply, back or
            // cancel.
            a.setFinishOnTouchOutside(false);
            a.setBackButtonInterceptor(() -> {
                // Cancel the running call and stop observing it
                cancelSubscriptions.clear();
                subscriptions.clear();

                // Runs only after both sets are cleared, so a late reply cannot also finish the
                // activity with RESULT_OK.
                a.setResult(Activity.RESULT_CANCELED, new Intent("moodle.forum.submission.canceled"));
                a.finish();
                return true;
            });
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.sdk_2_operation_in_progress, container, false);

        ((TextView) v.findViewById(R.id.sdk_2_operation_name)).setText(R.string.moodle_forum_sending_post);
        ((ProgressBar) v.findViewById(R.id.sdk_2_operation_progress)).setIndeterminate(true);
        // The cancel button goes through onBackPressed, so it takes the same interceptor path as
        // back.
        v.findViewById(R.id.sdk_2_operation_cancel).setOnClickListener((clicked) ->
                safeCallOnParent(ValriVikActivity.class, ValriVikActivity::onBackPressed));

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so after a pause the popup subscribes to the call again.
        submit();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing leaves cancelSubscriptions alone, so a paused popup stops receiving onEmit
        // without ending the call.
        subscriptions.clear();
    }

    private void submit() {
        // Drops any earlier observer first, so a retry or a second resume never leaves two
        // observers that would each finish the activity.
        subscriptions.clear();

        ObservableThriftCall<MoodleSubmitPostResponse2> call = worker.methodCall(MoodleServiceClient.SubmitPostCall.class, request);

        RequestObserver<MoodleSubmitPostResponse2> observer = new RequestObserver<MoodleSubmitPostResponse2>() {
            @Override
            public void onErrorRetry() {
                // A retry goes back through submit, which replaces this observer.
                submit();
            }

            @Override
            public void onEmit(MoodleSubmitPostResponse2 resp) {
                Timber.v("resp: %s", resp);
                // The response is only logged; the host only learns that the post succeeded.
                sendResultAndFinish(Activity.RESULT_OK, new Intent());
            }
        };

        subscriptions.add(call.subscribeToData(observer));
        // Each submit adds another cancel hook, and none is removed until back clears them all, so
        // back cancels every call started here.
        cancelSubscriptions.add(call.cancelOnUnsubscribe());
    }
}

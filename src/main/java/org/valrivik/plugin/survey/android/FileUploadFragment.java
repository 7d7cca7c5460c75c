/*
 * Runs one upload call when start is invoked and turns its text reply into the activity result.
 * The request comes from the fragment arguments, the multipart body is built inside the request
 * supplier, and the reply body, trimmed, is taken as the uuid. The observer and
 * call.cancelOnUnsubscribe() are both kept in subscriptions.
 */
package org.valrivik.plugin.survey.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import okhttp3.Request;

import org.valrivik.platform.android.core.OneShotCallFragment;
import org.valrivik.plugin.survey.R;
import org.valrivik.platform.android.io.ObservableRawCall;
import org.valrivik.platform.android.io.ValriVikHttpClient;
import org.valrivik.platform.android.utils.FileUtils;
import org.valrivik.plugin.survey.android.io.UploadPictureRequest;

/**
 * Headless popup that uploads one picture (argument FILE_UPLOAD) to the raw survey endpoint
 * ({@code action=upload_temporary_image&form_id=}, the picture as multipart part "file") while it
 * shows a progress indicator, then finishes with RESULT_OK and the uuid the server gave the
 * picture (IMAGE_UUID). Errors show the usual snackbars (a login when needed, retry otherwise).
 */
public class FileUploadFragment extends OneShotCallFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates only the progress layout; the fragment shows nothing else.
        return inflater.inflate(R.layout.sdk_progress, container, false);
    }

    @Override
    protected void start() {
        // Precondition: whoever opens the fragment put an UploadPictureRequest under FILE_UPLOAD.
        final UploadPictureRequest request = (UploadPictureRequest) getArguments().getSerializable("FILE_UPLOAD");
        // The request is built inside the supplier, so the picture's content is read when the call
        // runs; the query parameters are added to ValriVikHttpClient.DUMMY_URL. The parser trims
        // the body, so a reply of "abc\n" yields the uuid "abc".
        final ObservableRawCall<String> call = new ObservableRawCall<>(getContext(), "survey", variant,
                () -> new Request.Builder()
                        .url(ValriVikHttpClient.DUMMY_URL.newBuilder()
                                .addQueryParameter("action", "upload_temporary_image")
                                .addQueryParameter("form_id", request.getFormId())
                                .build())
                        .post(FileUtils.createBodyFromContent(getContext(), request.getUri()).build()),
                response -> response.body().string().trim());

        // Only onEmit is overridden; other events keep CallObserver's handling.
        subscriptions.add(call.subscribeToData(new CallObserver<String>() {
            @Override
            public void onEmit(String uuid) {
                // The only path here that finishes with a result, and it does so with RESULT_OK.
                sendResultAndFinish(Activity.RESULT_OK, new Intent().putExtra("IMAGE_UUID", uuid));
            }

        }));
        // Kept in the same subscriptions as the observer.
        subscriptions.add(call.cancelOnUnsubscribe());
    }
}

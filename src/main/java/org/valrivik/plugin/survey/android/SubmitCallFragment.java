/*
 * Decodes the submission from its Thrift bytes, gets the submit call from the shared
 * SurveyMainWorker, and on the reply first broadcasts locally, then finishes with the reply
 * re-encoded as bytes. ThriftSerializer is the codec for both directions and is exposed through
 * two public instances, so other code can encode the argument and decode the result with the same
 * adapters. Bytes are used because the structs travel inside a Bundle and an Intent.
 */
package org.valrivik.plugin.survey.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.protocol.BinaryProtocol;
import com.microsoft.thrifty.transport.BufferTransport;

import java.io.IOException;

import okio.Buffer;

import org.valrivik.platform.android.core.OneShotCallFragment;
import org.valrivik.plugin.survey.R;
import org.valrivik.platform.android.io.ObservableThriftCall;
import org.valrivik.plugin.survey.thrift.SurveyServiceClient;
import org.valrivik.plugin.survey.thrift.SurveySubmissionRequest;
import org.valrivik.plugin.survey.thrift.SurveySubmissionResponse;

/**
 * Headless popup that sends one submission (argument SUBMISSION_REQUEST, serialized) while it
 * shows a progress indicator. On success it tells the other survey screens
 * (BROADCAST_SUBMISSION, with the sender's VIEWUID_KEY) and finishes with RESULT_OK and the
 * serialized reply in SUBMISSION_RESPONSE. Errors show the usual snackbars (a login when needed,
 * retry otherwise).
 */
public class SubmitCallFragment extends OneShotCallFragment {

    /**
     * Public so the code that opens this popup and reads its result can use the same binary codec.
     */
    public static final ThriftSerializer<SurveySubmissionRequest> SUBMISSION_REQUEST_SERIALIZER = new ThriftSerializer<>(SurveySubmissionRequest.ADAPTER);
    public static final ThriftSerializer<SurveySubmissionResponse> SUBMISSION_RESPONSE_SERIALIZER = new ThriftSerializer<>(SurveySubmissionResponse.ADAPTER);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sdk_progress, container, false);
    }

    @Override
    protected void start() {
        // An IOException while decoding comes out of fromByteArray as a RuntimeException.
        SurveySubmissionRequest request = SUBMISSION_REQUEST_SERIALIZER.fromByteArray(getArguments().getByteArray("SUBMISSION_REQUEST"));
        // Read only to be echoed, unchanged, in the broadcast.
        String viewUid = getArguments().getString(SurveyMainFragment.VIEWUID_KEY);
        // The worker binds SubmitCall in its onCreate, which methodCall relies on.
        SurveyMainWorker worker = createOrGetWorker(this, SurveyMainWorker.class);
        ObservableThriftCall<SurveySubmissionResponse> call = worker.methodCall(SurveyServiceClient.SubmitCall.class, request);
        // The same answers may be sent again: never answer from the reply kept in memory.
        call.invalidateCache();

        // Only onEmit is overridden; other events keep CallObserver's handling.
        subscriptions.add(call.subscribeToData(new CallObserver<SurveySubmissionResponse>() {
            @Override
            public void onEmit(SurveySubmissionResponse response) {
                // The broadcast goes out before the result; LocalBroadcastManager delivers it only
                // inside this app's process.
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(
                        new Intent("org.valrivik.plugin.survey.BROADCAST_SUBMISSION").putExtra(SurveyMainFragment.VIEWUID_KEY, viewUid));
                // The reply is encoded with the response serializer, so a reader must decode with
                // SUBMISSION_RESPONSE_SERIALIZER.
                sendResultAndFinish(Activity.RESULT_OK,
                        new Intent().putExtra("SUBMISSION_RESPONSE", SUBMISSION_RESPONSE_SERIALIZER.toByteArray(response)));
            }

        }));
    }

    /** Thrift binary form of a struct, to pass it in a Bundle or Intent. */
    public static class ThriftSerializer<T> {
        /**
         * Adapter for T whose builder type does not matter here; it does all the encoding and
         * decoding.
         */
        private final Adapter<T, ?> adapter;

        ThriftSerializer(Adapter<T, ?> adapter) {
            this.adapter = adapter;
        }

        /**
         * Writes into an in-memory okio Buffer through the binary protocol; readByteArray then
         * drains it, so each call uses a new buffer.
         */
        public byte[] toByteArray(T struct) {
            Buffer buffer = new Buffer();
            try {
                adapter.write(new BinaryProtocol(new BufferTransport(buffer)), struct);
            } catch (IOException e) {
                // Wrapped unchecked so callers need no try block.
                throw new RuntimeException(e);
            }
            // All bytes the adapter wrote, nothing more.
            return buffer.readByteArray();
        }

        public T fromByteArray(byte[] bytes) {
            try {
                // The bytes are copied into a new Buffer and decoded with the adapter's
                // fresh-builder read, so required fields are checked by build.
                return adapter.read(new BinaryProtocol(new BufferTransport(new Buffer().write(bytes))));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }
}

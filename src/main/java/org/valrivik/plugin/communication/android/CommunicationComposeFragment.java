/*
 * Opens the editor for one draft and pre-fills it. openEditor stores the draft id in the
 * arguments, and onCreate reads it back and gets the shared CommunicationMainWorker. onCreateView
 * starts the drafts load only on a first creation. Each load is added to one
 * CompositeSubscription, which onDestroyView clears so callbacks stop touching the old view.
 */
package org.valrivik.plugin.communication.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.Nullable;

import com.annimon.stream.Stream;

import org.valrivik.platform.android.core.ValriVikActivity;
import org.valrivik.platform.android.core.ValriVikFragment;
import org.valrivik.platform.android.io.ObservableThriftCall;
import org.valrivik.plugin.communication.R;
import org.valrivik.plugin.communication.thrift.CommEntriesReply;
import org.valrivik.plugin.communication.thrift.CommMessageFolder;
import org.valrivik.plugin.communication.thrift.CommMessagesRequest;
import org.valrivik.plugin.communication.thrift.CommunicationServiceClient;

import rx.subscriptions.CompositeSubscription;

/**
 * The message editor, opened on a draft (argument ENTRY_ID): it fetches the drafts folder and
 * fills the recipient, subject and message fields from the draft with that id.
 */
public class CommunicationComposeFragment extends ValriVikFragment {

    /**
     * Argument key written by openEditor and read in onCreate.
     */
    private static final String ARG_ENTRY_ID = "ENTRY_ID";

    private final CompositeSubscription subscriptions = new CompositeSubscription();
    private CommunicationMainWorker worker;
    private String entryId;

    /**
     * Opens the editor on the draft with the given id, in a new screen.
     */
    public static void openEditor(ValriVikFragment from, String entryId) {
        Bundle args = new Bundle();
        args.putString(ARG_ENTRY_ID, entryId);
        // The editor runs in a generic activity that hosts this fragment with the packed
        // arguments.
        from.safeCallOnParent(ValriVikActivity.class, activity -> activity.startGenericActivity(CommunicationComposeFragment.class, args, false, false));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the arguments Bundle that openEditor sets; the id may be null if none was
        // stored.
        entryId = getArguments().getString(ARG_ENTRY_ID);
        // Uses the same worker class as the folder screens, so the draft fetch goes through its
        // GetCommMessagesCall binding.
        worker = createOrGetWorker(this, CommunicationMainWorker.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.communication_compose, container, false);
        safeCallOnParent(ValriVikActivity.class, activity -> activity.getSupportActionBar().setTitle(R.string.communication_compose_message));

        // A recreated screen keeps what the user typed (the fields restore their own text).
        if (savedInstanceState == null) {
            loadDraft(view);
        }
        return view;
    }

    private void loadDraft(View view) {
        // The request names only the folder, so the draft is picked out locally by id from the
        // whole drafts list.
        CommMessagesRequest req = new CommMessagesRequest.Builder().folder(CommMessageFolder.DRAFTS).build();
        ObservableThriftCall<CommEntriesReply> call = worker.methodCall(CommunicationServiceClient.GetCommMessagesCall.class, req);
        subscriptions.add(call.subscribeToData(new RequestObserver<CommEntriesReply>() {
            @Override
            public void onErrorRetry() {
                // A retry runs the whole load again against the same view and adds a new
                // subscription.
                loadDraft(view);
            }

            @Override
            public void onEmit(CommEntriesReply response) {
                // Only the first entry whose id equals entryId fills the fields; when none
                // matches, the fields stay as inflated.
                Stream.of(response.entries).filter(e -> e.id.equals(entryId)).findFirst().ifPresent(draft -> {
                    ((EditText) view.findViewById(R.id.communication_compose_to)).setText(draft.contact);
                    ((EditText) view.findViewById(R.id.communication_compose_subject)).setText(draft.subject);
                    ((EditText) view.findViewById(R.id.communication_compose_body)).setText(draft.body);
                });
            }
        }));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // clear() unsubscribes everything but leaves the container usable, so a new view can add
        // loads again.
        subscriptions.clear();
    }

    @Override
    protected String provideScreenName() {
        return "/communication/compose";
    }
}

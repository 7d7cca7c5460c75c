/*
 * Lets the user find a transfer recipient by typing: debounced text changes set searchQuery and
 * call updateDisplay, which asks the directory through the child DirectoryWorker and fills the
 * adapter with person rows, or with one "nobody found" row when the reply is empty. Tapping a
 * person runs pick, which passes the account id and amount from this fragment's arguments, plus
 * the person's fields, to the confirmation screen. The handler set in onActivityCreated closes
 * this screen with RESULT_OK once that confirmation succeeds. Listeners live from onResume to
 * onPause, and each new search cancels the one before it.
 */
package org.valrivik.plugin.camipro.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jakewharton.rxbinding.widget.RxTextView;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.javatuples.Pair;
import org.valrivik.platform.android.cache.GenericInMemoryCache;
import org.valrivik.platform.android.core.ValriVikActivity;
import org.valrivik.platform.android.core.ValriVikFragment;
import org.valrivik.platform.android.core.ValriVikWorker;
import org.valrivik.platform.android.io.ObservableThriftCall;
import org.valrivik.platform.android.rx.TextObserver;
import org.valrivik.platform.android.ui.Baker;
import org.valrivik.platform.android.ui.CellDefiner;
import org.valrivik.platform.android.ui.ColorfulSwipeRefreshLayout;
import org.valrivik.platform.android.ui.RecyclerAdapter;
import org.valrivik.plugin.camipro.R;
import org.valrivik.plugin.directory.thrift.DirectoryEntry;
import org.valrivik.plugin.directory.thrift.DirectorySearchReply;
import org.valrivik.plugin.directory.thrift.DirectorySearchRequest;
import org.valrivik.plugin.directory.thrift.DirectoryServiceClient;

import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;

import timber.log.Timber;

/**
 * Second step of a transfer: the user searches the directory (ARG_SEARCH_DIRECTORY_ID, in the
 * directory plugin's variant ARG_SEARCH_DIRECTORY_VARIANT) and picks the recipient, which opens
 * CamiproTransferConfirmationFragment. A confirmed transfer (RESULT_OK) is passed back up.
 */
public class TransferPersonPicker extends ValriVikFragment {
    /**
     * Request id shared by pick, which starts the confirmation, and the result handler set in
     * onActivityCreated; both must use this same key or the result is never seen.
     */
    private static final String CONFIRMATION_REQUESTID_KEY = "TRANSFER_CONFIRMATION_REQUESTID";

    /**
     * View types stored as the first value of each adapter Pair;
     * setViewTypeMapper(Pair::getValue0) routes each row to its cell definer.
     */
    private static final int CELL_TYPE_PERSON = 0;
    /**
     * Placeholder row whose Pair holds a null entry; added only when a search returns no results.
     */
    private static final int CELL_TYPE_NOBODY = 1;

    private String accountId;
    private String transferAmount;
    private String directoryId;
    private String directoryVariant;

    private DirectoryWorker worker;
    private RecyclerAdapter<Pair<Integer, DirectoryEntry>> adapter;
    private ColorfulSwipeRefreshLayout pullRefreshLayout;
    private EditText input;
    /**
     * Trimmed text from the last debounced input; it starts empty, so nothing is searched before
     * the user types.
     */
    private String searchQuery = "";

    private final CompositeSubscription subscriptions = new CompositeSubscription();
    /** Kept apart from subscriptions, which every search clears. */
    private final CompositeSubscription searchBarSubscription = new CompositeSubscription();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Account id and amount come from the previous transfer step and are only passed on to the
        // confirmation in pick.
        accountId = getArguments().getString(CamiproTransferConfirmationFragment.ARG_ACCOUNT_ID_KEY);
        transferAmount = getArguments().getString(CamiproTransferConfirmationFragment.ARG_TRANSFER_AMOUNT_KEY);
        // Directory id and variant are read under plain string keys; the variant is forwarded
        // again in pick under the same key.
        directoryId = getArguments().getString("ARG_SEARCH_DIRECTORY_ID");
        directoryVariant = getArguments().getString("ARG_SEARCH_DIRECTORY_VARIANT");
        // The search goes to the directory plugin, in its own variant.
        worker = createOrGetWorker(getChildFragmentManager(), DirectoryWorker.class, "directory", directoryVariant);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A confirmed transfer closes the picker too; a cancelled one leaves it open.
        safeCallOnParent(ValriVikActivity.class, a -> a.setupResultHandler(CONFIRMATION_REQUESTID_KEY,
                (resultCode, data, request) -> {
                    if (resultCode == Activity.RESULT_OK) {
                        // An empty Intent is sent back, so the caller gets only RESULT_OK and no
                        // data about the transfer.
                        sendResultAndFinish(Activity.RESULT_OK, new Intent());
                    }
                }));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.camipro_person_picker, container, false);
        input = v.findViewById(R.id.camipro_person_picker_query);

        final RecyclerView recyclerView = new RecyclerView(getContext());
        pullRefreshLayout = new ColorfulSwipeRefreshLayout(getContext());
        pullRefreshLayout.addView(recyclerView);
        // Used only for its spinner.
        pullRefreshLayout.setEnabled(false);
        ((ViewGroup) v.findViewById(R.id.camipro_person_picker_results)).addView(pullRefreshLayout);

        // Default cell definer for person rows: binds the title and subtitle views by id, and a
        // tap on a row calls pick with that row's entry.
        adapter = new RecyclerAdapter<>(new CellDefiner<>(Baker.of(R.layout.camipro_person_entry),
                new int[]{R.id.camipro_person_entry_title, R.id.camipro_person_entry_subtitle},
                (id, item, view) -> {
                    final DirectoryEntry entry = item.getValue1();
                    if (id == R.id.camipro_person_entry_title) {
                        ((TextView) view).setText(entry.title);
                    } else if (id == R.id.camipro_person_entry_subtitle) {
                        // Visibility is set both ways because cells are recycled: a row without a
                        // subtitle hides it, and a later row with one must show it again.
                        view.setVisibility(entry.subtitle == null ? View.GONE : View.VISIBLE);
                        ((TextView) view).setText(entry.subtitle);
                    }
                },
                item -> pick(item.getValue1())));
        // Cell definer for the placeholder row; it never reads the item, whose entry is null, and
        // shows a fixed string.
        adapter.setCellDefinerForType(CELL_TYPE_NOBODY, new CellDefiner<>(Baker.of(R.layout.sdk_2_no_results),
                (item, view) -> ((TextView) view).setText(R.string.camipro_transfer_nobody_found)));
        adapter.setViewTypeMapper(Pair::getValue0);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Searches 400 ms after the last keystroke.
        searchBarSubscription.add(RxTextView.textChangeEvents(input)
                .debounce(400, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new TextObserver(query -> {
                    // Trimming makes a query of only spaces count as empty, which clears the list
                    // without sending a request.
                    searchQuery = query.trim();
                    updateDisplay();
                })));
    }

    @Override
    public void onPause() {
        super.onPause();
        // The search driving the spinner is cancelled just below, so the spinner is stopped here
        // or it could keep turning.
        pullRefreshLayout.setRefreshing(false);
        // onResume adds a fresh text listener every time, so it must be cleared here or two
        // listeners would run after a pause and resume.
        searchBarSubscription.clear();
        subscriptions.clear();
    }

    private void updateDisplay() {
        // Cancels any earlier search first, so a late reply to an old query cannot overwrite the
        // results of this one.
        subscriptions.clear();
        // An empty query shows nothing and asks nothing.
        if (searchQuery.isEmpty()) {
            adapter.setItems(new LinkedList<>());
            adapter.notifyDataSetChanged();
            return;
        }
        final DirectorySearchRequest req = new DirectorySearchRequest.Builder()
                .query(searchQuery)
                .directoryId(directoryId)
                .build();
        // Gets the call for this request from the cache bound in DirectoryWorker.onCreate, which
        // builds a new one when the request isn't held.
        final ObservableThriftCall<DirectorySearchReply> call = worker.methodCall(DirectoryServiceClient.SearchDirectoryCall.class, req);
        final RequestObserver<DirectorySearchReply> observer = new RequestObserver<DirectorySearchReply>() {
            @Override
            public void onErrorRetry() {
                // A retry reruns the search with the current searchQuery, which may have changed
                // since the failed request.
                updateDisplay();
            }

            @Override
            public void onEmit(DirectorySearchReply reply) {
                Timber.v("resp: %s", reply);
                final List<Pair<Integer, DirectoryEntry>> items = new LinkedList<>();
                for (DirectoryEntry entry : reply.results) {
                    items.add(new Pair<>(CELL_TYPE_PERSON, entry));
                }
                // Zero results give exactly one placeholder row; for example, a query matching
                // nobody shows the camipro_transfer_nobody_found text instead of an empty list.
                if (items.isEmpty()) {
                    items.add(new Pair<>(CELL_TYPE_NOBODY, null));
                }
                adapter.setItems(items);
                adapter.notifyDataSetChanged();
            }
        };
        subscriptions.add(call.subscribeToWorkingStateChange(ObservableThriftCall.getGlueFor(pullRefreshLayout)));
        // Both subscriptions join subscriptions, so the next search or onPause cancels them
        // together.
        subscriptions.add(call.subscribeToData(observer));
    }

    /** Opens the confirmation for this recipient. */
    private void pick(DirectoryEntry person) {
        trackEvent("PickRecipient", null);
        final Bundle extras = new Bundle();
        extras.putString(CamiproTransferConfirmationFragment.ARG_ACCOUNT_ID_KEY, accountId);
        extras.putString(CamiproTransferConfirmationFragment.ARG_TRANSFER_AMOUNT_KEY, transferAmount);
        // Only the person's id, thumbnailId and title travel on; the title is passed as the
        // person's name.
        extras.putString(CamiproTransferConfirmationFragment.ARG_PERSON_ID_KEY, person.id);
        extras.putString(CamiproTransferConfirmationFragment.ARG_THUMBNAIL_ID_KEY, person.thumbnailId);
        extras.putString(CamiproTransferConfirmationFragment.ARG_PERSON_NAME_KEY, person.title);
        extras.putString("ARG_SEARCH_DIRECTORY_VARIANT", directoryVariant);
        // Starts the confirmation under CONFIRMATION_REQUESTID_KEY so its result reaches the
        // handler set in onActivityCreated.
        safeCallOnParent(ValriVikActivity.class, a -> a.startGenericActivityForResult(
                CamiproTransferConfirmationFragment.class, extras, false, false, CONFIRMATION_REQUESTID_KEY));
    }

    @Override
    protected String provideScreenName() {
        return "/camipro/transfer/recipient";
    }

    /**
     * Holds the directory search calls, bound to the directory plugin (its id and variant are
     * given when the picker creates it).
     */
    public static class DirectoryWorker extends ValriVikWorker {
        private static final int MEMORY_CACHE_MAX_SIZE = 30;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // On a cache miss, builds an ObservableThriftCall for request r; its supplier creates
            // a new SearchDirectoryCall each time it is asked, with getDummyCallback() as the
            // callback.
            bindCall(DirectoryServiceClient.SearchDirectoryCall.class, new GenericInMemoryCache<>(MEMORY_CACHE_MAX_SIZE, r ->
                    new ObservableThriftCall<DirectorySearchReply>(getContext(),
                            () -> new DirectoryServiceClient.SearchDirectoryCall((DirectorySearchRequest) r, getDummyCallback()),
                            getThriftRequestInfo(),
                            reply -> false,
                            r)));
        }
    }
}

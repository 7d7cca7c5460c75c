/*
 * Searches messages as the user types, sending the query through SearchCommMessagesCall and
 * filling a list with banner, message and no-match rows. The query starts from the "q" parameter
 * of the DATA_URI argument, yields to a saved-state value and then follows the search bar text;
 * searchQuery is shared by the text watcher, updateDisplay and the refresh receiver. onResume
 * subscribes to the input and runs a search, and onPause drops both the request subscriptions and
 * the text watcher. Pull-to-refresh and the "refreshFolder" broadcast force an uncached call,
 * while typing may reuse cached replies.
 */
package org.valrivik.plugin.communication.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jakewharton.rxbinding.widget.RxTextView;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.javatuples.Triplet;
import org.valrivik.platform.android.core.ValriVikActivity;
import org.valrivik.platform.android.core.ValriVikFragment;
import org.valrivik.platform.android.io.ObservableThriftCall;
import org.valrivik.platform.android.rx.TextObserver;
import org.valrivik.platform.android.ui.Baker;
import org.valrivik.platform.android.ui.CellDefiner;
import org.valrivik.platform.android.ui.ColorfulSwipeRefreshLayout;
import org.valrivik.platform.android.ui.RecyclerAdapter;
import org.valrivik.platform.android.utils.CastUtils;
import org.valrivik.platform.android.utils.StringUtils;
import org.valrivik.plugin.communication.R;
import org.valrivik.plugin.communication.android.ui.CommBannerCellDefiner;
import org.valrivik.plugin.communication.android.ui.MessageCellDefiner;
import org.valrivik.plugin.communication.thrift.CommEntriesReply;
import org.valrivik.plugin.communication.thrift.CommIdentifiableEntry;
import org.valrivik.plugin.communication.thrift.CommSearchRequest;
import org.valrivik.plugin.communication.thrift.CommTappableText;
import org.valrivik.plugin.communication.thrift.CommunicationServiceClient;

import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;

public class CommunicationSearchMessagesFragment extends ValriVikFragment {

    /**
     * Bundle key for the query across recreation.
     */
    private static final String STATE_SEARCH_QUERY = "SEARCH_QUERY";

    /**
     * Request observers; updateDisplay clears these each time.
     */
    private final CompositeSubscription subscriptions = new CompositeSubscription();
    /**
     * The text watcher is kept apart so that clearing request subscriptions in updateDisplay does
     * not cancel it; only onPause clears it.
     */
    private final CompositeSubscription searchBarSubscription = new CompositeSubscription();
    private CommunicationMainWorker worker = null;
    private RecyclerView recyclerView = null;
    private ColorfulSwipeRefreshLayout pullRefreshLayout = null;
    private InputMethodManager inputMethodManager;
    /**
     * An empty query means no request and an empty list.
     */
    private String searchQuery = "";

    private RecyclerAdapter<Triplet<Integer, CommIdentifiableEntry, CommTappableText>> adapter;
    private View mainView;

    /**
     * Row kinds, stored as the first Triplet value and used only by this fragment's adapter.
     */
    private static final int CELL_TYPE_MESSAGE_ENTRY = 0;
    private static final int CELL_TYPE_NO_MESSAGE = 1;
    private static final int CELL_TYPE_BANNER = 2;

    private LocalBroadcastManager broadcastManager;
    private BroadcastReceiver refreshReceiver;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        worker = createOrGetWorker(this, CommunicationMainWorker.class);

        Bundle args = getArguments();
        if (args != null) {
            Uri uri = CastUtils.getParcelable(args, "DATA_URI", Uri.class);
            if (uri != null) {
                // The URI parameter replaces the default only when present.
                if (uri.getQueryParameter("q") != null) {
                    searchQuery = uri.getQueryParameter("q");
                }
            }
        }

        // A saved query wins over the URI one; a missing saved value keeps what the URI gave.
        if (savedInstanceState != null) {
            String query = savedInstanceState.getString(STATE_SEARCH_QUERY);
            searchQuery = query == null ? searchQuery : query;
        }

        setHasOptionsMenu(true);

        // The back interceptor hides the keyboard and returns false; it reads inputMethodManager
        // only when back is pressed, after the assignment below.
        safeCallOnParent(ValriVikActivity.class, activity -> {
            activity.setTitle("");
            activity.setBackButtonInterceptor(() -> {
                inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                return false;
            });
        });

        inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        broadcastManager = LocalBroadcastManager.getInstance(getContext());
        // The broadcast's URI is ignored, so any "refreshFolder" broadcast affects the search.
        // When resumed it forces a call; otherwise it invalidates the cached call for the current
        // query.
        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (isResumed()) {
                    updateDisplay(true);
                } else {
                    CommSearchRequest req = new CommSearchRequest.Builder().query(searchQuery).build();
                    ObservableThriftCall<CommEntriesReply> call = worker.methodCall(CommunicationServiceClient.SearchCommMessagesCall.class, req);
                    call.invalidateCache();
                }
            }
        };
        broadcastManager.registerReceiver(refreshReceiver, intentFilterForSilentUri("refreshFolder"));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves both the scroll state and the query, which onCreate reads back.
        outState.putParcelable("STATE_RECYCLERVIEW_KEY", recyclerView.getLayoutManager().onSaveInstanceState());
        outState.putString(STATE_SEARCH_QUERY, searchQuery);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated search layout supplies the bar, and the list is added into its result
        // container.
        mainView = inflater.inflate(R.layout.sdk_search_layout, container, false);

        ViewGroup searchContainer = mainView.findViewById(R.id.sdk_search_result_container);

        recyclerView = new RecyclerView(getContext());
        pullRefreshLayout = new ColorfulSwipeRefreshLayout(getContext());

        pullRefreshLayout.addView(recyclerView);
        // Pull-to-refresh passes true, so it bypasses any cached reply.
        pullRefreshLayout.setOnRefreshListener(() -> updateDisplay(true));

        searchContainer.addView(pullRefreshLayout);

        adapter = new RecyclerAdapter<>();
        adapter.setCellDefinerForType(CELL_TYPE_MESSAGE_ENTRY, new MessageCellDefiner<>(this, Triplet::getValue1));
        adapter.setCellDefinerForType(CELL_TYPE_BANNER, new CommBannerCellDefiner<>(this, Triplet::getValue2));
        // No-match row: the root of the shared no-results layout is cast to TextView.
        adapter.setCellDefinerForType(CELL_TYPE_NO_MESSAGE, new CellDefiner<>(
                Baker.of(R.layout.sdk_2_no_results),
                (Triplet<Integer, CommIdentifiableEntry, CommTappableText> d, View c) -> ((TextView) c).setText(R.string.sdk_no_match_found)
        ));

        adapter.setViewTypeMapper(Triplet::getValue0);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        final EditText input = mainView.findViewById(R.id.sdk_search_bar_input_text);
        ImageView resetButton = mainView.findViewById(R.id.sdk_search_bar_reset_button);

        input.setHint(R.string.communication_search_messages_hint);

        // Only a non-empty query is written into the bar.
        if (StringUtils.treatEmptyAsNull(searchQuery) != null) {
            input.setText(searchQuery);
        }

        // Reset clears the text and shows the keyboard; tapping the input only focuses it and
        // shows the keyboard.
        resetButton.setOnClickListener(view -> initializeSearch(true, true, mainView));
        input.setOnClickListener(view -> initializeSearch(false, true, mainView));

        // The search key only drops focus and hides the keyboard; the search itself comes from the
        // text watcher.
        input.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                input.clearFocus();
                inputMethodManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
                return true;
            } else {
                return false;
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    input.clearFocus();
                    // Hide keyboard
                    inputMethodManager.hideSoftInputFromWindow(recyclerView.getWindowToken(), 0);
                }
            }
        });

        if (savedInstanceState != null) {
            Parcelable recyclerViewState = CastUtils.getParcelable(savedInstanceState, "STATE_RECYCLERVIEW_KEY", Parcelable.class);
            recyclerView.getLayoutManager().onRestoreInstanceState(recyclerViewState);
        }

        return mainView;
    }

    /**
     * Focuses the input, then optionally clears it and shows the keyboard. The text is cleared
     * only when not already empty; clearing reaches the text watcher, which then empties the list.
     */
    private void initializeSearch(boolean resetInput, boolean showInputMethod, View view) {
        final EditText input = view.findViewById(R.id.sdk_search_bar_input_text);
        input.requestFocus();

        if (resetInput && !input.getText().toString().isEmpty()) {
            input.setText("");
        }
        if (showInputMethod) {
            inputMethodManager.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The bar's views are looked up on each resume because the watcher is re-subscribed every
        // time.
        final EditText input = mainView.findViewById(R.id.sdk_search_bar_input_text);
        ImageView resetButton = mainView.findViewById(R.id.sdk_search_bar_reset_button);

        // Debouncing waits until the text has been unchanged for 400 ms, so typing "inv" quickly
        // yields one search for "inv". The result is moved to the main thread because the callback
        // touches views.
        searchBarSubscription.add(RxTextView.textChangeEvents(input)
                .debounce(400, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new TextObserver(s -> {
                    searchQuery = s;
                    // The reset button shows only while there is text; empty text also refocuses
                    // the input and shows the keyboard.
                    resetButton.setVisibility(s.isEmpty() ? View.GONE : View.VISIBLE);
                    if(s.isEmpty()){
                        initializeSearch(false, true, mainView);
                    }
                    updateDisplay(false);
                })));

        // Searches once on resume with the current query, without waiting for the debounce.
        updateDisplay(false);
    }


    /**
     * forceCall is true only for pull-to-refresh and a resumed broadcast, where the cache is
     * invalidated; typing, resume and error retries pass false and may get a cached reply for the
     * same query.
     */
    private void updateDisplay(boolean forceCall) {
        // Clears subscriptions for the previous query, so its reply cannot overwrite results for
        // the new one (nor refill the list cleared for an empty query).
        subscriptions.clear();

        // An empty query clears the list, stops the spinner of a running search and sends no request.
        if(searchQuery.isEmpty()){
            pullRefreshLayout.setRefreshing(false);
            adapter.setItems(Collections.emptyList());
            adapter.notifyDataSetChanged();
            return;
        }

        CommSearchRequest req = new CommSearchRequest.Builder().query(searchQuery).build();
        ObservableThriftCall<CommEntriesReply> call = worker.methodCall(CommunicationServiceClient.SearchCommMessagesCall.class, req);

        RequestObserver<CommEntriesReply> requestObserver = new RequestObserver<CommEntriesReply>() {
            @Override
            public void onErrorRetry() {
                // The retry does not force a new call.
                updateDisplay(false);
            }

            @Override
            public void onEmit(CommEntriesReply response) {
                List<Triplet<Integer, CommIdentifiableEntry, CommTappableText>> data = new LinkedList<>();

                // Banners come first, then either a single no-match row or one row per entry. For
                // example, 1 banner with 3 entries gives [BANNER, ENTRY, ENTRY, ENTRY], and with 0
                // entries it gives [BANNER, NO_MESSAGE].
                for (CommTappableText banner : response.banners) {
                    data.add(new Triplet<>(CELL_TYPE_BANNER, null, banner));
                }

                if (response.entries.isEmpty()) {
                    data.add(new Triplet<>(CELL_TYPE_NO_MESSAGE, null, null));
                } else {
                    for (CommIdentifiableEntry entry : response.entries) {
                        data.add(new Triplet<>(CELL_TYPE_MESSAGE_ENTRY, entry, null));
                    }
                }

                adapter.setItems(data);
                adapter.notifyDataSetChanged();
            }
        };

        // The spinner is tied to the call before the data is subscribed, so it follows this fetch.
        subscriptions.add(call.subscribeToWorkingStateChange(ObservableThriftCall.getGlueFor(pullRefreshLayout)));
        if (forceCall) {
            call.invalidateCache();
        }
        subscriptions.add(call.subscribeToData(requestObserver));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        broadcastManager.unregisterReceiver(refreshReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Both are cleared so neither replies nor text changes act while paused; onResume
        // subscribes again.
        subscriptions.clear();
        searchBarSubscription.clear();
    }

    @Override
    protected String provideScreenName() {
        return "/communication/searchMessages";
    }
}

/*
 * Shows one page of an event pool. onCreate reads the pool, category and tag ids from its
 * arguments and fetches the worker held by the parent's child fragment manager. onCreateView
 * builds a pull-to-refresh list, and onResume asks the worker for the matching call. Each reply
 * fills the list and is passed to the parent fragment as its tab set. All subscriptions live in
 * one CompositeSubscription, cleared on pause and before every new request, so only the latest
 * request updates the page.
 */
package org.valrivik.plugin.events.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;

import org.valrivik.platform.android.core.ValriVikFragment;
import org.valrivik.platform.android.io.ObservableThriftCall;
import org.valrivik.platform.android.ui.Baker;
import org.valrivik.platform.android.ui.CellDefiner;
import org.valrivik.platform.android.ui.ColorfulSwipeRefreshLayout;
import org.valrivik.platform.android.ui.RecyclerAdapter;
import org.valrivik.platform.android.utils.ValriVikUtils;
import org.valrivik.plugin.events.R;
import org.valrivik.plugin.events.thrift.EventItem2;
import org.valrivik.plugin.events.thrift.EventPoolReply2;
import org.valrivik.plugin.events.thrift.EventPoolRequest2;
import org.valrivik.plugin.events.thrift.EventsServiceClient;

import rx.subscriptions.CompositeSubscription;

/**
 * One page of EventPoolFragment: the items of one category of the pool (the pool's first category
 * when the category id is null), with their thumbnails. The server's categories go back to the
 * parent as its tabs.
 */
public class EventPoolTabFragment extends ValriVikFragment {

    private String poolId;
    private String categId;
    private ArrayList<String> tagIds;

    /**
     * Set in onCreate, before any resume, and used by every updateDisplay.
     */
    private EventPoolWorker worker;
    /**
     * Only ever cleared, not unsubscribed, so the same instance can take new subscriptions after
     * each pause and resume.
     */
    private final CompositeSubscription subscriptions = new CompositeSubscription();

    private ColorfulSwipeRefreshLayout pullRefreshLayout;
    private RecyclerAdapter<EventItem2> adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        poolId = args.getString(EventPoolFragment.ARG_POOL_ID_KEY);
        categId = args.getString(EventPoolFragment.ARG_CATEG_ID_KEY);
        tagIds = args.getStringArrayList(EventPoolFragment.ARG_TAG_IDS_KEY);

        // The worker that the pool fragment created, shared by all its pages
        worker = createOrGetWorker(getParentFragment().getChildFragmentManager(), EventPoolWorker.class,
                ValriVikUtils.pluginIdFromClass(EventPoolWorker.class), variant);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recyclerView = new RecyclerView(getContext());
        pullRefreshLayout = new ColorfulSwipeRefreshLayout(getContext());
        pullRefreshLayout.addView(recyclerView);
        // A pull forces an update, bypassing the cached reply.
        pullRefreshLayout.setOnRefreshListener(() -> updateDisplay(true));

        adapter = new RecyclerAdapter<>(new CellDefiner<EventItem2>(
                Baker.of(R.layout.events_2_item),
                new int[]{R.id.events_2_item_title, R.id.events_2_item_subtitle, R.id.events_2_item_thumbnail},
                (viewId, item, view) -> {
                    if (viewId == R.id.events_2_item_title) {
                        ((TextView) view).setText(item.title);
                    } else if (viewId == R.id.events_2_item_subtitle) {
                        // Hidden rather than left blank when there is no subtitle. Visibility is
                        // set on every bind because rows are recycled.
                        view.setVisibility(item.subtitle == null ? View.GONE : View.VISIBLE);
                        ((TextView) view).setText(item.subtitle);
                    } else if (viewId == R.id.events_2_item_thumbnail) {
                        // Visibility is set in both branches because a recycled view may still
                        // carry the state of its previous item.
                        if (item.thumbnailId == null) {
                            view.setVisibility(View.GONE);
                        } else {
                            view.setVisibility(View.VISIBLE);
                            // Fetches the thumbnail through the platform's raw URI, with action
                            // get_thumbnail and the item's thumbnailId as id.
                            getPicasso().load(buildPicassoRawUri()
                                    .appendQueryParameter("action", "get_thumbnail")
                                    .appendQueryParameter("id", item.thumbnailId)
                                    .build())
                                    .into((ImageView) view);
                        }
                    }
                }));
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        return pullRefreshLayout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Not forced, so the worker may answer from its cache.
        updateDisplay(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the spinner here because the working-state subscription that drives it is cleared
        // next.
        pullRefreshLayout.setRefreshing(false);
        subscriptions.clear();
    }

    private void updateDisplay(boolean forceUpdate) {
        // Drops the previous subscriptions first, so a refresh or retry never leaves two observers
        // updating the same views.
        subscriptions.clear();

        // The request is what the worker's cache is looked up by. The same pool, category and tags
        // therefore reach the same call across resumes and pages.
        EventPoolRequest2 request = new EventPoolRequest2.Builder().poolId(poolId).categId(categId).tagIds(tagIds).build();
        ObservableThriftCall<EventPoolReply2> call = worker.methodCall(EventsServiceClient.GetEventPoolCall.class, request);
        if (forceUpdate) {
            // Invalidation happens only on a pull or an error retry; a plain resume keeps cached
            // data.
            call.invalidateCache();
        }

        // Ties the call's working state to the swipe layout's spinner.
        subscriptions.add(call.subscribeToWorkingStateChange(ObservableThriftCall.getGlueFor(pullRefreshLayout)));
        subscriptions.add(call.subscribeToData(new RequestObserver<EventPoolReply2>() {
            @Override
            public void onEmit(EventPoolReply2 reply) {
                // A reply without a pool, or with a pool but no items, shows an empty list instead
                // of failing.
                adapter.setItems(reply.eventPool == null || reply.eventPool.items == null
                        ? Collections.emptyList() : reply.eventPool.items);
                adapter.notifyDataSetChanged();
                // The server's categories become the tabs, this page's category staying selected
                safeCallOnParent(EventPoolFragment.class, pool -> pool.setTabs(reply.categories, categId));
            }

            @Override
            public void onErrorRetry() {
                // Goes through updateDisplay with a forced update, which also replaces the current
                // subscriptions.
                updateDisplay(true);
            }
        }));
    }
}

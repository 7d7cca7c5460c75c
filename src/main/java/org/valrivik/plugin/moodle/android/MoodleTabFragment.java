/*
 * Drives a course tab's list. onCreate reads the course id and gets MoodleMainWorker, onCreateView
 * builds a RecyclerView inside a refresh layout, and onResume subscribes to the worker's call for
 * callClass, with the course id as the request. Each reply replaces the adapter's items through
 * the subclass's getItems, and bindCell fills the rows. All subscriptions live in one
 * CompositeSubscription that is cleared on pause and before every reload, so at most one pair of
 * observers is attached at a time.
 */
package org.valrivik.plugin.moodle.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.valrivik.platform.android.io.ObservableThriftCall;
import org.valrivik.platform.android.ui.Baker;
import org.valrivik.platform.android.ui.CellDefiner;
import org.valrivik.platform.android.ui.ColorfulSwipeRefreshLayout;
import org.valrivik.platform.android.ui.RecyclerAdapter;
import org.valrivik.platform.android.utils.PreCachingLayoutManager;
import org.valrivik.plugin.moodle.R;
import org.valrivik.plugin.moodle.thrift.MoodleSimpleIdRequest;

import rx.subscriptions.CompositeSubscription;

/**
 * Base of the course tabs (argument ARG_COURSE_ID_KEY): a pull-to-refresh list of moodle_2_row rows,
 * filled on resume from one MoodleMainWorker call whose request is the course id. A pull or an
 * error's retry reloads without the cache. T is the row item, Reply the call's reply. It extends
 * MoodleFragment so that the files tab can download.
 */
public abstract class MoodleTabFragment<T, Reply> extends MoodleFragment {
    private final Class<?> callClass;
    private final int[] cellIds;

    /**
     * Set in onCreate from the arguments and sent as the id of every request; subclasses can read
     * it, for example to pass it to downloadFile.
     */
    protected String courseId;

    /**
     * Assigned in onCreate, which therefore must run before updateDisplay.
     */
    private MoodleMainWorker worker = null;
    private final CompositeSubscription subscriptions = new CompositeSubscription();
    private ColorfulSwipeRefreshLayout pullRefreshLayout = null;
    /**
     * Created in onCreateView; updateDisplay writes to it, so reloads only start from onResume or
     * the refresh listener, both of which run after the view exists.
     */
    private RecyclerAdapter<T> adapter = null;

    /** callClass: the MoodleServiceClient call; cellIds: the row subviews that bindCell fills. */
    protected MoodleTabFragment(Class<?> callClass, int... cellIds) {
        this.callClass = callClass;
        this.cellIds = cellIds;
    }

    /** The rows of a reply. */
    protected abstract List<T> getItems(Reply reply);

    /** Fills the row subview with the given id (one of cellIds) for an item. */
    protected abstract void bindCell(int id, T item, View cell);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        courseId = getArguments().getString(MoodleCourseMainFragment.ARG_COURSE_ID_KEY);
        worker = createOrGetWorker(this, MoodleMainWorker.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pullRefreshLayout = new ColorfulSwipeRefreshLayout(getContext());
        RecyclerView recyclerView = new RecyclerView(getContext());
        pullRefreshLayout.addView(recyclerView);
        // A pull reloads with invalidateCache true, so the cached reply is not reused.
        pullRefreshLayout.setOnRefreshListener(() -> updateDisplay(true));

        // Each row inflates moodle_2_row; CellDefiner gets cellIds and bindCell to fill those
        // subviews.
        adapter = new RecyclerAdapter<>(new CellDefiner<>(Baker.of(R.layout.moodle_2_row), cellIds, this::bindCell));
        recyclerView.setLayoutManager(new PreCachingLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        return pullRefreshLayout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPause dropped the subscriptions, so each resume subscribes again, this time without
        // invalidating the cache.
        updateDisplay(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops both subscriptions so replies arriving while paused no longer touch the adapter or
        // the refresh layout.
        subscriptions.clear();
    }

    private void updateDisplay(boolean invalidateCache) {
        // Cleared first so that a pull or a retry during a request does not leave the earlier
        // observers attached next to the new ones.
        subscriptions.clear();

        // The request holds only the course id; the worker resolves callClass to the call bound in
        // MoodleMainWorker.onCreate.
        ObservableThriftCall<Reply> call = worker.methodCall(callClass, new MoodleSimpleIdRequest.Builder().id(courseId).build());

        RequestObserver<Reply> observer = new RequestObserver<Reply>() {
            @Override
            public void onEmit(Reply reply) {
                // The whole list is replaced on every emission, and the adapter is then told that
                // everything changed.
                adapter.setItems(getItems(reply));
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onErrorRetry() {
                // A retry after an error always bypasses the cache.
                updateDisplay(true);
            }
        };

        // Done before the subscriptions below are added, so they attach to a call whose cache is
        // already invalidated.
        if (invalidateCache) call.invalidateCache();
        // The glue links the call's working state to pullRefreshLayout, which shows the refresh
        // indicator while the call works.
        subscriptions.add(call.subscribeToWorkingStateChange(ObservableThriftCall.getGlueFor(pullRefreshLayout)));
        subscriptions.add(call.subscribeToData(observer));
    }
}

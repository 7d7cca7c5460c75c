package org.valrivik.plugin.moodle.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.valrivik.platform.android.core.ValriVikFragment;
import org.valrivik.platform.android.io.ObservableThriftCall;
import org.valrivik.platform.android.ui.Baker;
import org.valrivik.platform.android.ui.CellDefiner;
import org.valrivik.platform.android.ui.ColorfulSwipeRefreshLayout;
import org.valrivik.platform.android.ui.RecyclerAdapter;
import org.valrivik.platform.android.utils.DateFormatUtils;
import org.valrivik.platform.android.utils.PreCachingLayoutManager;
import org.valrivik.plugin.moodle.R;
import org.valrivik.plugin.moodle.thrift.MoodleAssignment2;
import org.valrivik.plugin.moodle.thrift.MoodleAssignmentsResponse2;
import org.valrivik.plugin.moodle.thrift.MoodleServiceClient;
import org.valrivik.plugin.moodle.thrift.MoodleSimpleIdRequest;

import rx.subscriptions.CompositeSubscription;

/**
 * Assignments tab of a course (argument ARG_COURSE_ID_KEY): one row per assignment, with its due
 * date.
 */
public class MoodleAssignmentsFragment extends ValriVikFragment {
    private String courseId;

    private MoodleMainWorker worker = null;
    private final CompositeSubscription subscriptions = new CompositeSubscription();
    private ColorfulSwipeRefreshLayout pullRefreshLayout = null;
    private RecyclerAdapter<MoodleAssignment2> adapter = null;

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
        pullRefreshLayout.setOnRefreshListener(() -> updateDisplay(true));

        adapter = new RecyclerAdapter<>(new CellDefiner<>(
                Baker.of(R.layout.moodle_2_row),
                new int[]{R.id.moodle_2_row_title, R.id.moodle_2_row_subtitle},
                (id, assignment, cell) -> {
                    if (id == R.id.moodle_2_row_title) {
                        ((TextView) cell).setText(assignment.name);
                    } else if (id == R.id.moodle_2_row_subtitle) {
                        ((TextView) cell).setText(getString(R.string.moodle_assignment_due, DateFormatUtils.formatDateTime(getContext(), assignment.dueDate, false)));
                    }
                }));
        recyclerView.setLayoutManager(new PreCachingLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        return pullRefreshLayout;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateDisplay(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        subscriptions.clear();
    }

    private void updateDisplay(boolean invalidateCache) {
        subscriptions.clear();

        ObservableThriftCall<MoodleAssignmentsResponse2> call = worker.methodCall(MoodleServiceClient.GetAssignmentsCall.class,
                new MoodleSimpleIdRequest.Builder().id(courseId).build());

        RequestObserver<MoodleAssignmentsResponse2> observer = new RequestObserver<MoodleAssignmentsResponse2>() {
            @Override
            public void onEmit(MoodleAssignmentsResponse2 resp) {
                adapter.setItems(resp.assignments);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onErrorRetry() {
                updateDisplay(true);
            }
        };

        if (invalidateCache) call.invalidateCache();
        subscriptions.add(call.subscribeToWorkingStateChange(ObservableThriftCall.getGlueFor(pullRefreshLayout)));
        subscriptions.add(call.subscribeToData(observer));
    }
}

package org.valrivik.plugin.moodle.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import org.valrivik.platform.android.core.ValriVikActivity;
import org.valrivik.platform.android.io.ObservableThriftCall;
import org.valrivik.platform.android.ui.Baker;
import org.valrivik.platform.android.ui.CellDefiner;
import org.valrivik.platform.android.ui.ColorfulSwipeRefreshLayout;
import org.valrivik.platform.android.ui.RecyclerAdapter;
import org.valrivik.platform.android.utils.PreCachingLayoutManager;
import org.valrivik.plugin.moodle.R;
import org.valrivik.plugin.moodle.thrift.MoodleCourseFilesResponse2;
import org.valrivik.plugin.moodle.thrift.MoodleFile2;
import org.valrivik.plugin.moodle.thrift.MoodleServiceClient;
import org.valrivik.plugin.moodle.thrift.MoodleSimpleIdRequest;

import rx.subscriptions.CompositeSubscription;

/**
 * Files tab of a course (argument ARG_COURSE_ID_KEY): one row per file. A tap downloads and opens
 * the file; its print button prepares it for printing (MoodleFilePrintFragment) and shows the
 * print job that comes back.
 */
public class MoodleCourseFragment extends MoodleFragment {
    private static final String PRINT_REQUESTID_KEY = "MOODLE_PRINT_REQUESTID";

    private String courseId;

    private MoodleMainWorker worker = null;
    private final CompositeSubscription subscriptions = new CompositeSubscription();
    private ColorfulSwipeRefreshLayout pullRefreshLayout = null;
    private RecyclerAdapter<MoodleFile2> adapter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        courseId = getArguments().getString(MoodleCourseMainFragment.ARG_COURSE_ID_KEY);
        worker = createOrGetWorker(this, MoodleMainWorker.class);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        safeCallOnParent(ValriVikActivity.class, a -> a.setupResultHandler(PRINT_REQUESTID_KEY, (resultCode, request, result) -> {
            if (resultCode == Activity.RESULT_OK && getView() != null) {
                Snackbar.make(getView(), getString(R.string.moodle_file_print_ready,
                        result.getStringExtra(MoodleFilePrintFragment.EXTRA_FILE_NAME_KEY),
                        result.getLongExtra(MoodleFilePrintFragment.EXTRA_FILE_PRINT_ID_KEY, 0)), Snackbar.LENGTH_LONG).show();
            }
        }));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pullRefreshLayout = new ColorfulSwipeRefreshLayout(getContext());
        RecyclerView recyclerView = new RecyclerView(getContext());
        pullRefreshLayout.addView(recyclerView);
        pullRefreshLayout.setOnRefreshListener(() -> updateDisplay(true));

        adapter = new RecyclerAdapter<>(new CellDefiner<>(
                Baker.of(R.layout.moodle_2_row),
                new int[]{R.id.moodle_2_row_title, R.id.moodle_2_row_subtitle, R.id.moodle_2_row_action},
                (id, file, cell) -> {
                    if (id == R.id.moodle_2_row_title) {
                        ((TextView) cell).setText(getString(R.string.moodle_file_format, file.name, file.extension));
                        cell.setOnClickListener(v -> downloadFile(file, courseId));
                    } else if (id == R.id.moodle_2_row_subtitle) {
                        cell.setVisibility(View.GONE);
                    } else if (id == R.id.moodle_2_row_action) {
                        ((TextView) cell).setText(R.string.moodle_print);
                        cell.setVisibility(View.VISIBLE);
                        cell.setOnClickListener(v -> printFile(file));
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

        ObservableThriftCall<MoodleCourseFilesResponse2> call = worker.methodCall(MoodleServiceClient.GetCourseFilesCall.class,
                new MoodleSimpleIdRequest.Builder().id(courseId).build());

        RequestObserver<MoodleCourseFilesResponse2> observer = new RequestObserver<MoodleCourseFilesResponse2>() {
            @Override
            public void onEmit(MoodleCourseFilesResponse2 resp) {
                adapter.setItems(resp.files);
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

    private void printFile(MoodleFile2 file) {
        Bundle b = new Bundle();
        b.putParcelable(MoodleFilePrintFragment.ARG_FILE_KEY, file);
        safeCallOnParent(ValriVikActivity.class, a -> a.startGenericActivityForResult(MoodleFilePrintFragment.class, b, true, true, PRINT_REQUESTID_KEY));
    }
}

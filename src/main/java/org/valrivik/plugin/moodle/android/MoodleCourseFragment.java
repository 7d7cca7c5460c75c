/*
 * Fills a course's files tab through its base tab class and starts printing from each row.
 * bindCell wires the title to downloading and the action cell to printFile. printFile starts
 * MoodleFilePrintFragment for a result under PRINT_REQUESTID_KEY. The handler registered in
 * onActivityCreated turns a successful result into a snackbar naming the file and its print id.
 */
package org.valrivik.plugin.moodle.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import java.util.List;

import org.valrivik.platform.android.core.ValriVikActivity;
import org.valrivik.plugin.moodle.R;
import org.valrivik.plugin.moodle.thrift.MoodleCourseFilesResponse2;
import org.valrivik.plugin.moodle.thrift.MoodleFile2;
import org.valrivik.plugin.moodle.thrift.MoodleServiceClient;

/**
 * Files tab of a course (argument ARG_COURSE_ID_KEY): one row per file. A tap downloads and opens
 * the file; its print button prepares it for printing (MoodleFilePrintFragment) and shows the
 * print job that comes back.
 */
public class MoodleCourseFragment extends MoodleTabFragment<MoodleFile2, MoodleCourseFilesResponse2> {
    /**
     * Request key shared by printFile and the result handler; both must use this same string, or
     * results are not routed here.
     */
    private static final String PRINT_REQUESTID_KEY = "MOODLE_PRINT_REQUESTID";

    public MoodleCourseFragment() {
        super(MoodleServiceClient.GetCourseFilesCall.class, R.id.moodle_2_row_title, R.id.moodle_2_row_subtitle, R.id.moodle_2_row_action);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Registers the handler on the host activity under the key printFile uses, so the print
        // screen's result comes back to this fragment.
        safeCallOnParent(ValriVikActivity.class, a -> a.setupResultHandler(PRINT_REQUESTID_KEY, (resultCode, request, result) -> {
            // Shows nothing unless the result is RESULT_OK and the view still exists, since
            // Snackbar needs a view. A missing print id shows as 0.
            if (resultCode == Activity.RESULT_OK && getView() != null) {
                Snackbar.make(getView(), getString(R.string.moodle_file_print_ready,
                        result.getStringExtra(MoodleFilePrintFragment.EXTRA_FILE_NAME_KEY),
                        result.getLongExtra(MoodleFilePrintFragment.EXTRA_FILE_PRINT_ID_KEY, 0)), Snackbar.LENGTH_LONG).show();
            }
        }));
    }

    @Override
    protected List<MoodleFile2> getItems(MoodleCourseFilesResponse2 reply) {
        return reply.files;
    }

    @Override
    protected void bindCell(int id, MoodleFile2 file, View cell) {
        if (id == R.id.moodle_2_row_title) {
            ((TextView) cell).setText(getString(R.string.moodle_file_format, file.name, file.extension));
            // A tap on the title downloads the file for this tab's courseId.
            cell.setOnClickListener(v -> downloadFile(file, courseId));
        } else if (id == R.id.moodle_2_row_subtitle) {
            // File rows hide the subtitle and explicitly make the action cell visible as a print
            // button.
            cell.setVisibility(View.GONE);
        } else if (id == R.id.moodle_2_row_action) {
            ((TextView) cell).setText(R.string.moodle_print);
            cell.setVisibility(View.VISIBLE);
            cell.setOnClickListener(v -> printFile(file));
        }
    }

    private void printFile(MoodleFile2 file) {
        Bundle b = new Bundle();
        // Passes the file as a parcelable argument and asks for the result under
        // PRINT_REQUESTID_KEY, so the handler from onActivityCreated receives it.
        b.putParcelable(MoodleFilePrintFragment.ARG_FILE_KEY, file);
        safeCallOnParent(ValriVikActivity.class, a -> a.startGenericActivityForResult(MoodleFilePrintFragment.class, b, true, true, PRINT_REQUESTID_KEY));
    }
}

/*
 * Gives its base tab class the assignments call, the two cell ids of each row, the list taken from
 * a reply, and how each cell shows an assignment.
 */
package org.valrivik.plugin.moodle.android;

import android.view.View;
import android.widget.TextView;

import java.util.List;

import org.valrivik.platform.android.utils.DateFormatUtils;
import org.valrivik.plugin.moodle.R;
import org.valrivik.plugin.moodle.thrift.MoodleAssignment2;
import org.valrivik.plugin.moodle.thrift.MoodleAssignmentsResponse2;
import org.valrivik.plugin.moodle.thrift.MoodleServiceClient;

/**
 * Assignments tab of a course (argument ARG_COURSE_ID_KEY): one row per assignment, with its due
 * date.
 */
public class MoodleAssignmentsFragment extends MoodleTabFragment<MoodleAssignment2, MoodleAssignmentsResponse2> {
    public MoodleAssignmentsFragment() {
        super(MoodleServiceClient.GetAssignmentsCall.class, R.id.moodle_2_row_title, R.id.moodle_2_row_subtitle);
    }

    @Override
    protected List<MoodleAssignment2> getItems(MoodleAssignmentsResponse2 reply) {
        // Returns the reply's list as is, so the rows follow the reply's order.
        return reply.assignments;
    }

    @Override
    protected void bindCell(int id, MoodleAssignment2 assignment, View cell) {
        // The title cell shows the name. The subtitle cell shows the due date, formatted by
        // DateFormatUtils and placed into the moodle_assignment_due string. Any other id is left
        // untouched.
        if (id == R.id.moodle_2_row_title) {
            ((TextView) cell).setText(assignment.name);
        } else if (id == R.id.moodle_2_row_subtitle) {
            ((TextView) cell).setText(getString(R.string.moodle_assignment_due, DateFormatUtils.formatDateTime(getContext(), assignment.dueDate, false)));
        }
    }
}

/*
 * Shows a course's grades by filling in the two hooks of MoodleTabFragment: the rows are the
 * reply's grades list, and each row's title and subtitle views receive the grade's name and grade
 * text.
 */
package org.valrivik.plugin.moodle.android;

import android.view.View;
import android.widget.TextView;

import java.util.List;

import org.valrivik.plugin.moodle.R;
import org.valrivik.plugin.moodle.thrift.MoodleGrade2;
import org.valrivik.plugin.moodle.thrift.MoodleGradesResponse2;
import org.valrivik.plugin.moodle.thrift.MoodleServiceClient;

/**
 * Grades tab of a course (argument ARG_COURSE_ID_KEY): one row per graded item, with the user's
 * grade.
 */
public class MoodleGradesFragment extends MoodleTabFragment<MoodleGrade2, MoodleGradesResponse2> {
    public MoodleGradesFragment() {
        // These two ids become the base's cellIds, handed to CellDefiner, and are the ids bindCell
        // dispatches on.
        super(MoodleServiceClient.GetGradesCall.class, R.id.moodle_2_row_title, R.id.moodle_2_row_subtitle);
    }

    @Override
    protected List<MoodleGrade2> getItems(MoodleGradesResponse2 reply) {
        return reply.grades;
    }

    @Override
    protected void bindCell(int id, MoodleGrade2 grade, View cell) {
        // An id other than these two leaves the view untouched.
        if (id == R.id.moodle_2_row_title) {
            ((TextView) cell).setText(grade.name);
        } else if (id == R.id.moodle_2_row_subtitle) {
            ((TextView) cell).setText(grade.grade);
        }
    }
}

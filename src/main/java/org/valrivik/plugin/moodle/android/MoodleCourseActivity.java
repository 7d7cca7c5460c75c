/*
 * Opens the course page for a course URL by naming MoodleCourseMainFragment as its main fragment
 * and returning false from headless.
 */
package org.valrivik.plugin.moodle.android;

import org.valrivik.platform.android.core.ValriVikFragment;
import org.valrivik.platform.android.core.ValriVikUriActivity;

/**
 * Shows the course page, MoodleCourseMainFragment, for the URL
 * {@code <pc_scheme>://moodle.plugin.valrivik.org/course?id=<courseId>}.
 */
public class MoodleCourseActivity extends ValriVikUriActivity {
    @Override
    protected Class<? extends ValriVikFragment> mainFragment() {
        return MoodleCourseMainFragment.class;
    }

    @Override
    protected boolean headless() {
        return false;
    }
}

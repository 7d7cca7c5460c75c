/*
 * Opens a forum discussion from a URL by copying the URL's id, title and courseId query parameters
 * into the arguments of MoodleForumPostFragment.
 */
package org.valrivik.plugin.moodle.android;

import android.net.Uri;
import android.os.Bundle;

import org.valrivik.platform.android.core.ValriVikFragment;
import org.valrivik.platform.android.core.ValriVikUriActivity;

/**
 * Shows one forum discussion, MoodleForumPostFragment, for the URL
 * {@code <pc_scheme>://moodle.plugin.valrivik.org/discussion?id=<discussionId>&title=<title>&courseId=<courseId>}.
 * The fragment reads its own arguments rather than DATA_URI, so the URL's parameters become them.
 */
public class MoodleForumActivity extends ValriVikUriActivity {
    @Override
    protected Class<? extends ValriVikFragment> mainFragment() {
        return MoodleForumPostFragment.class;
    }

    @Override
    protected boolean headless() {
        return false;
    }

    @Override
    protected Bundle fragmentArguments(Uri data) {
        Bundle args = new Bundle();
        // A query parameter missing from the URL becomes a null string argument rather than
        // failing here.
        args.putString(MoodleForumPostFragment.EXTRAS_KEY_MOODLEDISCUSSSIONID, data.getQueryParameter("id"));
        args.putString(MoodleForumPostFragment.EXTRAS_KEY_MOODLEDISCUSSSIONTITLE, data.getQueryParameter("title"));
        // The course id is stored under MoodleCourseMainFragment.ARG_COURSE_ID_KEY, the same key
        // the course tabs read.
        args.putString(MoodleCourseMainFragment.ARG_COURSE_ID_KEY, data.getQueryParameter("courseId"));
        return args;
    }
}

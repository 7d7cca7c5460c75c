package org.valrivik.plugin.moodle.android;

import android.net.Uri;
import android.os.Bundle;

import com.google.android.material.appbar.MaterialToolbar;

import org.valrivik.platform.android.core.ValriVikActivity;
import org.valrivik.plugin.moodle.R;

/**
 * Shows one forum discussion, MoodleForumPostFragment, for the URL
 * {@code <pc_scheme>://moodle.plugin.valrivik.org/discussion?id=<discussionId>&title=<title>&courseId=<courseId>}.
 * The fragment reads its own arguments rather than DATA_URI, so the URL's parameters become them.
 */
public class MoodleForumActivity extends ValriVikActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An externally opened URL makes the base class reopen it and finish this activity
        if (isFinishing()) {
            return;
        }

        setContentView(R.layout.sdk_generic_activity);
        MaterialToolbar toolbar = findViewById(R.id.sdk_toolbar);
        setSupportActionBar(toolbar);
        setupBackButton(toolbar);

        if (savedInstanceState == null) {
            Uri data = getIntent().getData();
            Bundle args = new Bundle();
            args.putString(MoodleForumPostFragment.EXTRAS_KEY_MOODLEDISCUSSSIONID, data.getQueryParameter("id"));
            args.putString(MoodleForumPostFragment.EXTRAS_KEY_MOODLEDISCUSSSIONTITLE, data.getQueryParameter("title"));
            args.putString(MoodleCourseMainFragment.ARG_COURSE_ID_KEY, data.getQueryParameter("courseId"));

            MoodleForumPostFragment fragment = new MoodleForumPostFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.sdk_generic_body, fragment).commit();
        }
    }
}

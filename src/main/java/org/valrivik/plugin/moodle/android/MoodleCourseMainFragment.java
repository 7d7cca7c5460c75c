/*
 * Shows a course screen whose bottom navigation bar switches one child container between a files,
 * an assignments and a grades fragment. onCreate works out the course id, either from an explicit
 * argument or from the "id" query parameter of a DATA_URI argument. onCreateView builds the tabs,
 * picks the first one or the restored one, and connects tab clicks to showSelectedTab.
 * showSelectedTab puts a fresh tab fragment, carrying the course id, into the container.
 * onSaveInstanceState stores the selected tab id so that the next onCreateView can select it
 * again.
 */
package org.valrivik.plugin.moodle.android;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.valrivik.platform.android.core.ValriVikActivity;
import org.valrivik.platform.android.core.ValriVikFragment;
import org.valrivik.platform.android.utils.CastUtils;
import org.valrivik.plugin.moodle.R;

import timber.log.Timber;

public class MoodleCourseMainFragment extends ValriVikFragment {
    /**
     * Key for the course id in this fragment's arguments and in each tab fragment's arguments;
     * MoodleFileDownloadFragment reads the same key.
     */
    static final String ARG_COURSE_ID_KEY = "ARG_COURSE_ID_KEY";

    private static final String SELECTEDTAB_SAVESTATE_KEY = "SELECTEDTAB_SAVESTATE_KEY";
    /**
     * These values serve as menu item id, order and saved-state value at once, so the tabs appear
     * in this numeric order, with files first.
     */
    private static final int FILES_BOTTOM_TAB_ID = 0;
    private static final int ASSIGNMENTS_BOTTOM_TAB_ID = 1;
    private static final int GRADES_BOTTOM_TAB_ID = 2;

    /**
     * Stays null if no source gives an id, and is then forwarded as null to every tab.
     */
    private String courseId;

    private BottomNavigationView bottomNavigationView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            Uri dataUri = CastUtils.getParcelable(args, "DATA_URI", Uri.class);

            // The explicit argument wins over the URI whenever the key is present, even if its
            // value is null. Otherwise a URI such as ...?id=42 gives courseId "42".
            if (args.containsKey(ARG_COURSE_ID_KEY)) {
                // If courseId is set in the arguments, we use it
                courseId = args.getString(MoodleCourseMainFragment.ARG_COURSE_ID_KEY);
            } else if (dataUri != null) {
                // else we get it from the dataURI
                @Nullable String courseId = dataUri.getQueryParameter("id");
                if (courseId != null) {
                    this.courseId = courseId;
                } else {
                    // The error is only logged and courseId stays null; the screen still opens.
                    // When there are no arguments at all, nothing is logged.
                    Timber.e(new RuntimeException("Couldn't parse courseId"));
                }
            } else {
                Timber.e(new RuntimeException("Couldn't parse courseId"));
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.moodle_2_main, container, false);

        this.bottomNavigationView = v.findViewById(R.id.moodle_2_main_bottom_nav_view);
        final Menu menu = this.bottomNavigationView.getMenu();
        // TODO: remove this hard coded stuff
        menu.add(Menu.NONE, FILES_BOTTOM_TAB_ID, FILES_BOTTOM_TAB_ID, getString(R.string.moodle_files_tab)).setIcon(R.drawable.moodle_files);
        // We add these elements only if the config allows it.
        if (!Boolean.parseBoolean(getString("hide_assignment_page"))) {
            menu.add(Menu.NONE, ASSIGNMENTS_BOTTOM_TAB_ID, ASSIGNMENTS_BOTTOM_TAB_ID, getString(R.string.moodle_assignments_tab)).setIcon(R.drawable.moodle_assignment_filled);
        }
        if (!Boolean.parseBoolean(getString("hide_grade_page"))) {
            menu.add(Menu.NONE, GRADES_BOTTOM_TAB_ID, GRADES_BOTTOM_TAB_ID, getString(R.string.moodle_grades_tab)).setIcon(R.drawable.moodle_grade);
        }

        // Clears the host's action bar title while this screen is shown.
        safeCallOnParent(ValriVikActivity.class, act -> act.getSupportActionBar().setTitle(""));

        int initialTab;
        if (savedInstanceState != null) {
            // getInt returns 0 (the files tab) if the key is missing from the saved bundle.
            initialTab = savedInstanceState.getInt(MoodleCourseMainFragment.SELECTEDTAB_SAVESTATE_KEY);
        } else {
            // select first item at startup
            initialTab = FILES_BOTTOM_TAB_ID;
        }
        this.bottomNavigationView.setSelectedItemId(initialTab);
        MenuItem selectedMenuItem = menu.findItem(initialTab);
        selectedMenuItem.setChecked(true);

        // With both optional tabs hidden, only files remains, so the bar is removed from the
        // layout entirely.
        this.bottomNavigationView.setVisibility(menu.size() > 1 ? View.VISIBLE : View.GONE);

        // Registered after the initial selection, so that programmatic selection does not go
        // through this listener; the first tab is shown explicitly below instead.
        this.bottomNavigationView.setOnItemSelectedListener((item) -> {
            showSelectedTab(item);
            return true;
        });
        // On recreation the child fragment manager is relied on to restore the child that was
        // shown, so no new transaction is started here.
        if (savedInstanceState == null) { // TODO: handle rotation when the fragments change properly
            showSelectedTab(selectedMenuItem);
        }

        return v;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the current tab constant, which onCreateView reads back under the same key.
        outState.putInt(SELECTEDTAB_SAVESTATE_KEY, this.bottomNavigationView.getSelectedItemId());
    }

    private void showSelectedTab(MenuItem sourceMenuItem) {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        Fragment targetFragment;
        // A new fragment is built on every switch, and replace drops the previous child, so tab
        // state is not kept between switches.
        switch (sourceMenuItem.getItemId()) {
            case FILES_BOTTOM_TAB_ID:
                targetFragment = new MoodleCourseFragment();
                break;
            case ASSIGNMENTS_BOTTOM_TAB_ID:
                targetFragment = new MoodleAssignmentsFragment();
                break;
            case GRADES_BOTTOM_TAB_ID:
                targetFragment = new MoodleGradesFragment();
                break;
            default:
                Timber.e(new RuntimeException("Unknown tabId. Should never happen"));
                return;
        }

        Bundle toBeForwarded = new Bundle();

        toBeForwarded.putString(ARG_COURSE_ID_KEY, this.courseId);

        targetFragment.setArguments(toBeForwarded);

        ft.replace(R.id.moodle_2_main_fragment_container, targetFragment);
        ft.commit();
    }

}

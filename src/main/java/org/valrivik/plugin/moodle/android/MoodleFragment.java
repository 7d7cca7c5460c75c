/*
 * Lets moodle screens download a course file and then open it. downloadFile packs the file and
 * course id into a Bundle and starts MoodleFileDownloadFragment in a generic activity for a result
 * tagged DOWNLOAD_REQUESTID_KEY. The handler registered in onActivityCreated under that same key
 * opens the saved file when the result comes back. The shared key is the only link between the two
 * halves, so both sides must use the same constant.
 */
package org.valrivik.plugin.moodle.android;

import android.app.Activity;
import android.os.Bundle;

import java.io.File;

import org.valrivik.platform.android.core.ValriVikActivity;
import org.valrivik.platform.android.core.ValriVikFragment;
import org.valrivik.platform.android.utils.FileUtils;
import org.valrivik.plugin.moodle.thrift.MoodleFile2;

/**
 * Base of the moodle screens that offer files: downloadFile shows the download progress popup
 * (MoodleFileDownloadFragment) and opens the saved file once it is done.
 */
public abstract class MoodleFragment extends ValriVikFragment {
    private static final String DOWNLOAD_REQUESTID_KEY = "MOODLE_DOWNLOAD_REQUESTID";

    /** Authority suffix of the app's FileProvider (see the manifest). */
    private static final String FILE_PROVIDER_SUFFIX = ".fileprovider";

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Registered each time the activity is created, so a recreated activity still has a
        // handler when the download's result arrives; any result code other than RESULT_OK is
        // ignored.
        safeCallOnParent(ValriVikActivity.class, a -> a.setupResultHandler(DOWNLOAD_REQUESTID_KEY, (resultCode, request, result) -> {
            if (resultCode == Activity.RESULT_OK) {
                // Path and display name come from the result Intent's extras, under the keys
                // MoodleFileDownloadFragment defines; FILE_PROVIDER_SUFFIX is passed along with
                // them to FileUtils.openFile.
                FileUtils.openFile(a, new File(result.getStringExtra(MoodleFileDownloadFragment.EXTRA_FILE_PATH_KEY)),
                        FILE_PROVIDER_SUFFIX, result.getStringExtra(MoodleFileDownloadFragment.EXTRA_FILE_NAME_KEY));
            }
        }));
    }

    public void downloadFile(MoodleFile2 file, String courseId) {
        trackEvent("DownloadFile", file.name);

        Bundle b = new Bundle();
        b.putParcelable(MoodleFileDownloadFragment.ARG_FILE_KEY, file);
        b.putString(MoodleCourseMainFragment.ARG_COURSE_ID_KEY, courseId);
        // The course id travels under MoodleCourseMainFragment's key, the same key
        // MoodleTabFragment reads its course id from.
        safeCallOnParent(ValriVikActivity.class, a -> a.startGenericActivityForResult(MoodleFileDownloadFragment.class, b, true, true, DOWNLOAD_REQUESTID_KEY));
    }
}

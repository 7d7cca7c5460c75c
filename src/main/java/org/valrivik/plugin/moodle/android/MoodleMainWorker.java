/*
 * Defines, per call class, how the course screens' requests become observable calls, and where
 * downloaded course files live on disk. The four thrift calls share one pattern: r is cast to the
 * call's request type and a fresh MoodleServiceClient call is made by a supplier. The download is
 * a DownloadFileCall built directly from the worker's plugin id and variant, with r as the
 * MoodleFile2. getLocalPath is static, so DownloadFileCall can compute the same target path from
 * just a Context.
 */
package org.valrivik.plugin.moodle.android;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;

import org.valrivik.platform.android.cache.GenericInMemoryCache;
import org.valrivik.platform.android.core.GlobalContext;
import org.valrivik.platform.android.core.ValriVikWorker;
import org.valrivik.platform.android.io.ObservableThriftCall;
import org.valrivik.platform.android.io.ThriftRequestInfo;
import org.valrivik.platform.android.utils.StringUtils;
import org.valrivik.plugin.moodle.android.utils.DownloadFileCall;
import org.valrivik.plugin.moodle.thrift.MoodleAssignmentsResponse2;
import org.valrivik.plugin.moodle.thrift.MoodleCourseFilesResponse2;
import org.valrivik.plugin.moodle.thrift.MoodleFile2;
import org.valrivik.plugin.moodle.thrift.MoodleGradesResponse2;
import org.valrivik.plugin.moodle.thrift.MoodlePrintFileRequest2;
import org.valrivik.plugin.moodle.thrift.MoodlePrintFileResponse2;
import org.valrivik.plugin.moodle.thrift.MoodleServiceClient;
import org.valrivik.plugin.moodle.thrift.MoodleSimpleIdRequest;

/**
 * Binds the calls of the course screens: the course's files, assignments and grades, the file
 * downloads (DownloadFileCall, keyed by file) and the print preparation. Downloaded files are kept
 * under {@code <external files dir>/moodle/<course id>/}.
 */
public class MoodleMainWorker extends ValriVikWorker {

    /**
     * Given to each of the five caches below; every call class has a separate cache.
     */
    private static final int MEMORY_CACHE_MAX_SIZE = 30;

    private static final String DOWNLOADS_DIR = "moodle";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bindCall(MoodleServiceClient.GetCourseFilesCall.class, new GenericInMemoryCache<>(MEMORY_CACHE_MAX_SIZE, r ->
                new ObservableThriftCall<MoodleCourseFilesResponse2>(getContext(),
                        () -> new MoodleServiceClient.GetCourseFilesCall((MoodleSimpleIdRequest) r, getDummyCallback()),
                        getThriftRequestInfo(),
                        a -> false,
                        r)));

        bindCall(MoodleServiceClient.GetAssignmentsCall.class, new GenericInMemoryCache<>(MEMORY_CACHE_MAX_SIZE, r ->
                new ObservableThriftCall<MoodleAssignmentsResponse2>(getContext(),
                        () -> new MoodleServiceClient.GetAssignmentsCall((MoodleSimpleIdRequest) r, getDummyCallback()),
                        getThriftRequestInfo(),
                        a -> false,
                        r)));

        // GetGradesCall is the class MoodleGradesFragment hands to MoodleTabFragment, which
        // resolves it here through methodCall.
        bindCall(MoodleServiceClient.GetGradesCall.class, new GenericInMemoryCache<>(MEMORY_CACHE_MAX_SIZE, r ->
                new ObservableThriftCall<MoodleGradesResponse2>(getContext(),
                        () -> new MoodleServiceClient.GetGradesCall((MoodleSimpleIdRequest) r, getDummyCallback()),
                        getThriftRequestInfo(),
                        a -> false,
                        r)));

        bindCall(MoodleServiceClient.PrintFileCall.class, new GenericInMemoryCache<>(MEMORY_CACHE_MAX_SIZE, r ->
                new ObservableThriftCall<MoodlePrintFileResponse2>(getContext(),
                        () -> new MoodleServiceClient.PrintFileCall((MoodlePrintFileRequest2) r, getDummyCallback()),
                        getThriftRequestInfo(),
                        a -> false,
                        r)));

        // Unlike the thrift calls, DownloadFileCall is constructed directly, with plugin id and
        // variant taken from the request info; the request must be the MoodleFile2 to download.
        bindCall(DownloadFileCall.class, new GenericInMemoryCache<>(MEMORY_CACHE_MAX_SIZE, r -> {
            ThriftRequestInfo info = getThriftRequestInfo();
            return new DownloadFileCall(getContext(), info.pluginId(), info.variant(), (MoodleFile2) r);
        }));
    }

    /**
     * Where a file of a course is saved: {@code <external files dir>/moodle/<courseId>/<name>.<extension>}.
     *
     * @param createDirs whether to create the file's directory
     */
    public static String getLocalPath(Context context, MoodleFile2 file, String courseId, boolean createDirs) {
        // Example: courseId "42" gives the directory <external files dir>/moodle/42; a null
        // courseId becomes the directory name "null" through string concatenation.
        File dir = new File(((GlobalContext) context.getApplicationContext()).getExternalFilesDirIfPossible(null), DOWNLOADS_DIR + File.separator + courseId);
        if (createDirs) {
            // The result of mkdirs is not checked; with createDirs false the path is only computed
            // and the directory may not exist yet.
            dir.mkdirs();
        }
        // Name "Week 1" with extension "pdf" gives "Week 1.pdf"; a null extension keeps the bare
        // name with no dot.
        String name = file.extension == null ? file.name : file.name + "." + file.extension;
        // Only the file name, extension included, goes through sanitizeFilename; the course id
        // directory is used as given.
        return new File(dir, StringUtils.sanitizeFilename(name)).getAbsolutePath();
    }

    /**
     * The file name at the end of a URL, decoded, without the query: ".../Week%201.pdf?x=1" gives
     * "Week 1.pdf".
     */
    public static String getPrettyName(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        return name == null ? url : name;
    }
}

/*
 * Fetches one course file through the raw plugin endpoint, writes the response body to the
 * course's local path, and returns OK once the whole body is written. The request is built in a
 * supplier from the file's url and icon. The response handler computes the target with
 * getLocalPath and creates the course directory before opening the file.
 */
package org.valrivik.plugin.moodle.android.utils;

import android.content.Context;

import java.io.File;

import okhttp3.Request;

import okio.BufferedSink;
import okio.Okio;

import org.valrivik.platform.android.io.ObservableRawCall;
import org.valrivik.platform.android.io.ValriVikHttpClient;
import org.valrivik.plugin.moodle.android.MoodleMainWorker;
import org.valrivik.plugin.moodle.thrift.MoodleFile2;
import org.valrivik.plugin.moodle.thrift.MoodleStatusCode2;

/**
 * Downloads one file of a course from {@code raw-moodle?action=download_file&file_url=<url>&course_id=<id>}
 * and saves it at MoodleMainWorker.getLocalPath. The course id travels in the file's icon field.
 */
public class DownloadFileCall extends ObservableRawCall<MoodleStatusCode2> {

    public DownloadFileCall(Context context, String pluginId, String variant, MoodleFile2 file) {
        // The base is ValriVikHttpClient.DUMMY_URL with three query parameters added; OkHttp's
        // builder encodes the file URL as a query value.
        super(context, pluginId, variant,
                () -> new Request.Builder().url(ValriVikHttpClient.DUMMY_URL.newBuilder()
                        .addQueryParameter("action", "download_file")
                        .addQueryParameter("file_url", file.url)
                        .addQueryParameter("course_id", file.icon)
                        .build()),
                response -> {
                    // icon serves as the course id both here and in the query, so the saved path
                    // matches the course sent to the server; createDirs true makes the directory
                    // exist before the sink opens the file.
                    File target = new File(MoodleMainWorker.getLocalPath(context, file, file.icon, true));
                    // try-with-resources closes the sink even when writeAll throws; the exception
                    // then leaves the handler and OK is not returned.
                    try (BufferedSink sink = Okio.buffer(Okio.sink(target))) {
                        sink.writeAll(response.body().source());
                    }
                    return MoodleStatusCode2.OK;
                });
    }
}

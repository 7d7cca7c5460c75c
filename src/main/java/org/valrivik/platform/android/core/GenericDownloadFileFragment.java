/*
 * Builds an ObservableRawCall from the platform URI in the arguments. The call writes the response
 * body to a file through saveResponse, and onEmit opens that file and finishes the hosting
 * activity. The observer and the call's cancellation handle both go into the inherited
 * subscriptions, so clearing them stops the download. The file name comes from the
 * Content-Disposition header, else from the content type.
 */
package org.valrivik.platform.android.core;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

import org.valrivik.platform.android.R;
import org.valrivik.platform.android.io.ObservableRawCall;
import org.valrivik.platform.android.utils.CastUtils;
import org.valrivik.platform.android.utils.FileUtils;
import org.valrivik.platform.android.utils.PlatformUri;
import org.valrivik.platform.android.utils.StringUtils;

/**
 * Downloads the file of a platform URL ending in fileOverRaw (argument ARG_URI_KEY) from the raw
 * endpoint of its plugin, with the URL's query, then opens it and closes. Errors show the usual
 * snackbars (a login when needed, retry otherwise).
 */
public class GenericDownloadFileFragment extends OneShotCallFragment {

    /** Authority suffix of the app's FileProvider (see the manifest). */
    private static final String FILE_PROVIDER_SUFFIX = ".fileprovider";

    /** Directory of the downloads, under the external cache dir if possible. */
    private static final String DOWNLOADS_DIR = "downloads";

    /**
     * Takes the text after filename= up to a quote or semicolon: "attachment;
     * filename=\"report.pdf\"" gives report.pdf and "filename=a.txt; size=3" gives a.txt.
     */
    private static final Pattern CONTENT_DISPOSITION_FILENAME = Pattern.compile("filename=\"?([^\";]+)\"?");

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sdk_download_file, container, false);
    }

    @Override
    protected void start() {
        final PlatformUri uri = PlatformUri.parse(CastUtils.getParcelable(getArguments(), "ARG_URI_KEY", Uri.class));
        // Saves into a downloads folder under the directory GlobalContext chooses, so files share
        // one place that is created on demand.
        final File directory = new File(((GlobalContext) getContext().getApplicationContext()).getExternalCacheDirIfPossible(), DOWNLOADS_DIR);

        // Only the query of the URL is sent, to <server>/[<variant>/]raw-<pluginId>.
        final ObservableRawCall<File> call = new ObservableRawCall<>(getContext(), uri.pluginId, uri.variant,
                () -> new Request.Builder().url(uri.params),
                response -> saveResponse(response, directory));

        subscriptions.add(call.subscribeToData(new CallObserver<File>() {
            @Override
            public void onEmit(File file) {
                safeCallOnParent(ValriVikActivity.class, activity -> {
                    // The file is passed with the provider suffix so it is shared through the
                    // app's FileProvider; the popup closes right after it has handed the file on.
                    FileUtils.openFile(activity, file, FILE_PROVIDER_SUFFIX, file.getName());
                    activity.finish();
                });
            }

        }));
        // Kept with the data subscription so that clearing subscriptions, on a relaunch or on
        // destroy, also stops the request.
        subscriptions.add(call.cancelOnUnsubscribe());
    }

    /**
     * Writes the body to the downloads directory, under the name from Content-Disposition, else
     * "file" with the extension of the content type.
     */
    private static File saveResponse(Response response, File directory) throws IOException {
        String name = null;
        final String disposition = response.header("Content-Disposition");
        if (disposition != null) {
            final Matcher matcher = CONTENT_DISPOSITION_FILENAME.matcher(disposition);
            if (matcher.find()) {
                name = matcher.group(1);
            }
        }
        if (name == null) {
            final MediaType type = response.body().contentType();
            // Only type and subtype are looked up, so "application/pdf; charset=binary" still maps
            // to pdf and gives file.pdf; an unknown or missing type gives plain "file".
            final String extension = type == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(type.type() + "/" + type.subtype());
            name = extension == null ? "file" : "file." + extension;
        }

        // The directory must exist before the sink opens the file, and writing replaces any
        // earlier download with the same sanitized name.
        directory.mkdirs();
        final File file = new File(directory, StringUtils.sanitizeFilename(name));
        // The sink is closed by try-with-resources even when copying fails, and the IOException
        // propagates to the call as an error.
        try (BufferedSink sink = Okio.buffer(Okio.sink(file))) {
            sink.writeAll(response.body().source());
        }
        return file;
    }
}

/*
 * Creates temp files under the app's external directories, measures and deletes file trees, builds
 * multipart upload bodies, and opens files for viewing. For a content Uri, getFileAttributes runs
 * three single-column queries through getFileAttribute. A known positive size lets the body stream
 * straight from the content resolver. Otherwise createFileCopy first copies the content into a
 * temp file. Both upload paths end in wrapRequestBody, which puts the body under the form field
 * "file". openFile shows HTML in an in-app web view and sends other recognised types to an
 * external viewer through a FileProvider Uri.
 */
package org.valrivik.platform.android.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URLConnection;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.internal.Util;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import org.apache.commons.io.FilenameUtils;
import org.javatuples.Triplet;
import org.valrivik.platform.android.R;
import org.valrivik.platform.android.core.GlobalContext;
import org.valrivik.platform.android.core.ValriVikActivity;
import org.valrivik.platform.android.core.WebViewFragment;

import timber.log.Timber;

public class FileUtils {

    /**
     * Prefix for the copies made by createFileCopy; File.createTempFile adds a unique middle part
     * and, because the suffix passed is null, ends the name in ".tmp".
     */
    private static final String TEMP_FILE_TO_UPLOAD = "temp_file_to_upload";

    /**
     * Every upload body uses this generic binary type; the MIME type read from the content
     * provider is not used for it.
     */
    private final static MediaType CONTENT_TYPE = MediaType.parse("application/octet-stream");

    /**
     * Returns null when the chosen external directory is unavailable or file creation throws, so
     * callers must check for null. For example, PICTURES_FILES_DIR with dir "shots", prefix "img"
     * and suffix ".jpg" yields a file such as shots/img<unique>.jpg under the pictures files
     * directory. A null location throws NullPointerException at the switch.
     */
    public static File createTempFile(Context context, Location location, String dir, String filePrefix, String fileSuffix) {
        try {
            GlobalContext globalContext = ((GlobalContext) context.getApplicationContext());
            File externalDirectory = null;
            switch (location) {
                case CACHE_DIR: externalDirectory = globalContext.getExternalCacheDirIfPossible(); break;
                case FILES_DIR: externalDirectory = globalContext.getExternalFilesDirIfPossible(null); break;
                case PICTURES_FILES_DIR: externalDirectory = globalContext.getExternalFilesDirIfPossible(Environment.DIRECTORY_PICTURES); break;
                case MUSIC_FILES_DIR: externalDirectory = globalContext.getExternalFilesDirIfPossible(Environment.DIRECTORY_MUSIC); break;
                case VIDEOS_FILES_DIR: externalDirectory = globalContext.getExternalFilesDirIfPossible(Environment.DIRECTORY_MOVIES); break;
            }
            if (externalDirectory == null) {
                return null;
            }
            File tempDirectory = new File(externalDirectory, dir);
            // The result is ignored: false for an existing directory is harmless, and if creation
            // really failed, createTempFile throws an IOException that is caught below.
            tempDirectory.mkdirs();
            return File.createTempFile(filePrefix, fileSuffix, tempDirectory);
        } catch (IOException e) {
            Timber.e(e, "Failed to create temp file :-/");
        }
        return null;
    }

    /**
     * Adds up byte lengths recursively and counts a missing path as 0. For example, a directory
     * holding files of 100 and 250 bytes and a subdirectory with one 50-byte file gives 400.
     */
    public static long sizeOf(File file) {
        if (!file.exists())
            return 0;
        if (!file.isDirectory())
            return file.length();

        long sum = 0;
        for (File child : file.listFiles()) {
            sum += sizeOf(child);
        }
        return sum;
    }

    /**
     * Children are removed before their directory because File.delete fails on a non-empty
     * directory; every delete result is ignored, so failures pass silently.
     */
    public static void delete(File file) {
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                delete(child);
            }
        }
        file.delete();
    }

    /**
     * The part's filename is the last path segment, so "/a/b/report.pdf" is sent as "report.pdf".
     * The File-backed body reads the disk only when the request is written, so the file must still
     * exist at that time.
     */
    public static MultipartBody.Builder createBodyFromFile(String filePath) {
        String filename = FilenameUtils.getName(filePath);
        final RequestBody requestBody = RequestBody.create(CONTENT_TYPE, new File(filePath));
        return wrapRequestBody(requestBody, filename);
    }

    public static MultipartBody.Builder createBodyFromContent(Context context, Uri fileUri) {

        final Triplet<String, Long, String> attributes = FileUtils.getFileAttributes(context, fileUri);
        // A reported size of 0 is handled like a missing size. Both go through a local copy, whose
        // File body takes its length from the disk.
        if (attributes.getValue1() == null || attributes.getValue1() == 0) {
            // Size unknown: copy the content to a local file first
            String tempFile = FileUtils.createFileCopy(context, fileUri);
            RequestBody requestBody = RequestBody.create(CONTENT_TYPE, new File(tempFile));
            return wrapRequestBody(requestBody, attributes.getValue0());
        }

        // The body reopens the Uri on every writeTo call, so a retried request streams the content
        // again. The bytes the provider delivers must match the length reported below.
        RequestBody requestBody = new RequestBody() {

            @Override
            public MediaType contentType() {
                return CONTENT_TYPE;
            }

            @Override
            public long contentLength() {
                // The check above guarantees a non-null, non-zero value here.
                return attributes.getValue1();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                Source source = null;
                try {
                    // A failure to open the stream is thrown as an IOException to the code writing
                    // the request; source is still null in that case.
                    InputStream inputStream = context.getContentResolver().openInputStream(fileUri);
                    source = Okio.source(inputStream);
                    sink.writeAll(source);
                } finally {
                    // Closing the Okio source closes the wrapped InputStream. The sink belongs to
                    // the caller and is left open.
                    Util.closeQuietly(source);
                }
            }
        };
        return wrapRequestBody(requestBody, attributes.getValue0());
    }

    /**
     * Reads column 0 of the first row as a string. Returns null when there is no cursor, no row or
     * no column, or when the provider throws IllegalArgumentException or
     * UnsupportedOperationException. The finally block closes the cursor on every path.
     */
    public static String getFileAttribute(Context context, Uri fileUri, String attr) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(fileUri, new String[] { attr }, null, null, null);
            if (cursor != null && cursor.moveToFirst() && cursor.getColumnCount() > 0) {
                return cursor.getString(0);
            }
        } catch (IllegalArgumentException e) {
            Timber.e(e, "Failed to get name and size from content uri");
        } catch (UnsupportedOperationException e) {
            Timber.e(e, "Failed to get mime type from content uri");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Issues three separate queries and returns them in the order name, size, MIME type. The size
     * text "2048" becomes 2048L; text that MathUtils.isLong rejects leaves the size null.
     */
    public static Triplet<String, Long, String> getFileAttributes(Context context, Uri fileUri) {
        String sizeStr = FileUtils.getFileAttribute(context, fileUri, OpenableColumns.SIZE);
        Long size = null;
        if (sizeStr != null && MathUtils.isLong(sizeStr)) {
            size = Long.parseLong(sizeStr);
        }

        String name = FileUtils.getFileAttribute(context, fileUri, OpenableColumns.DISPLAY_NAME);
        String mimeType = FileUtils.getFileAttribute(context, fileUri, MediaStore.Files.FileColumns.MIME_TYPE);
        return new Triplet<>(name, size, mimeType);
    }

    /**
     * Copies the content into a new temp file and returns its path, so concurrent copies never
     * collide. If getExternalCacheDirIfPossible returns null, File.createTempFile falls back to
     * the system temp directory. Any IOException is rethrown as UncheckedIOException.
     */
    private static String createFileCopy(Context context, Uri fileUri) {
        try {
            GlobalContext globalContext = ((GlobalContext) context.getApplicationContext());
            // A new file for each copy, so concurrent uploads never share one.
            File fileToUpload = File.createTempFile(TEMP_FILE_TO_UPLOAD, null, globalContext.getExternalCacheDirIfPossible());
            // Try-with-resources closes both streams even when the copy fails partway.
            try (OutputStream writer = new FileOutputStream(fileToUpload); InputStream reader = context.getContentResolver().openInputStream(fileUri)) {
                org.apache.commons.io.IOUtils.copy(reader, writer);
            }
            return fileToUpload.getPath();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Returns the builder without calling build, so callers can add further parts first. The
     * filename goes through StringUtils.sanitizeFilename before it is sent.
     */
    private static MultipartBody.Builder wrapRequestBody(RequestBody requestBody, String fileName) {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        builder.addFormDataPart("file", StringUtils.sanitizeFilename(fileName), requestBody);
        return builder;
    }

    /**
     * Only CACHE_DIR maps to the cache directory. The others map to the external files directory,
     * either at its root or in the standard pictures, music or movies subdirectory.
     */
    public enum Location { CACHE_DIR, FILES_DIR, PICTURES_FILES_DIR, MUSIC_FILES_DIR, VIDEOS_FILES_DIR }

    /**
     * The authority is the package name plus authSuffix and must match a declared FileProvider;
     * otherwise getUriForFile throws, and that error is not caught here. "page.html" guesses
     * "text/html" and opens the web view with the title and absolute path. "photo.jpg" guesses
     * "image/jpeg" and starts ACTION_VIEW. An unrecognised extension gives null and shows a toast.
     */
    public static void openFile(ValriVikActivity activity, File file, String authSuffix, String title) {
        try {
            // The Uri is built before the type check, so a bad authority throws even for the HTML
            // and unknown-type branches.
            Uri path = FileProvider.getUriForFile(activity.getApplicationContext(), activity.getApplicationContext().getPackageName() + authSuffix, file);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            String mimeType = URLConnection.guessContentTypeFromName(StringUtils.sanitizeFilename(file.getName()));

            if (mimeType == null) {
                Toast.makeText(activity.getApplicationContext(), R.string.sdk_no_app_to_handle_filetype, Toast.LENGTH_SHORT).show();
            } else if ("text/html".equals(mimeType)) {

                Bundle extras = new Bundle();
                extras.putString("ARG_APPBAR_TITLE_KEY", title);
                extras.putString("ARG_BODY_FILE_KEY", file.getAbsolutePath());

                activity.startGenericActivity(WebViewFragment.class, extras, false, false);
            } else {
                intent.setDataAndType(path, mimeType);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The read and write grants let the receiving app open the content Uri, which it
                // could not access otherwise.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                activity.startActivity(intent);

            }
        } catch (ActivityNotFoundException e) {
            // Shows the same toast as an unrecognised type when no installed app accepts the
            // intent.
            Toast.makeText(activity.getApplicationContext(), R.string.sdk_no_app_to_handle_filetype, Toast.LENGTH_SHORT).show();
        }
    }
}

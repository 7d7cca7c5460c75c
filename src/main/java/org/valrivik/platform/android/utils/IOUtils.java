/*
 * Reads whole text streams and writes files atomically through a temporary sibling file. The
 * stream overload of safeWriteToFile wraps a copy loop in a StreamWriter and hands it to the
 * generic overload, which owns the temporary file and the final rename.
 */
package org.valrivik.platform.android.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Scanner;

public class IOUtils {

    /** Writes to the given stream and returns a result; may fail with an IOException. */
    @FunctionalInterface
    public interface StreamWriter<T> {
        T write(OutputStream stream) throws IOException;
    }

    /**
     * Reads the whole stream as text and closes it. A read error ends the text early instead of
     * throwing; an empty stream gives "".
     */
    public static String fromStream(InputStream stream, Charset charset) {
        // "\\A" matches only at the start of input, so the single next() token is the whole text;
        // closing the Scanner also closes stream.
        try (Scanner scanner = new Scanner(stream, charset.name()).useDelimiter("\\A")) {
            return scanner.hasNext() ? scanner.next() : "";
        }
    }

    /**
     * Lets writer fill a temporary file next to path, then moves it onto path. So path holds
     * either its old content or the complete new one, never a partial write: if writer throws,
     * the temporary file is deleted and path is untouched. The parent directory must exist.
     */
    public static <T> T safeWriteToFile(String path, StreamWriter<T> writer) throws IOException {
        File target = new File(path);
        // The temporary file goes in the same directory so that the later rename stays on one file
        // system. The prefix is always at least four characters, which meets createTempFile's
        // three-character minimum, and a null suffix gives ".tmp".
        File temp = File.createTempFile(target.getName() + "-tmp", null, target.getParentFile());
        T result;
        try (OutputStream out = new FileOutputStream(temp)) {
            result = writer.write(out);
        } catch (IOException | RuntimeException e) {
            temp.delete();
            throw e;
        }
        // The rename only happens after out is closed, so path never receives unflushed data.
        if (!temp.renameTo(target)) {
            temp.delete();
            throw new IOException("Could not move " + temp + " to " + target);
        }
        return result;
    }

    /** Copies the stream to path (see safeWriteToFile(String, StreamWriter)) and closes it. */
    public static void safeWriteToFile(String path, InputStream stream) throws IOException {
        // Closes the input stream whether the copy succeeds or fails.
        try (InputStream in = stream) {
            safeWriteToFile(path, out -> {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                // The copy has no result of its own, which is why this overload returns void.
                return null;
            });
        }
    }
}

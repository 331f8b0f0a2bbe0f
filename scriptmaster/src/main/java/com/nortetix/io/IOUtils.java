package com.nortetix.io;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Static helpers for streams and files.
 */
public class IOUtils {

    /**
     * Reads the stream to its end as UTF-8 text.  The stream is not closed.
     */
    public static String inputStreamAsString(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeInputToOutput(in, out, 8192);
        // Bytes that are not valid UTF-8 become replacement characters rather than an error.
        return out.toString("UTF-8");
    }

    /**
     * Copies the input to its end into the output.  Neither stream is closed.
     */
    public static void writeInputToOutput(InputStream in, OutputStream out, int bufferSize) throws IOException {
        // bufferSize must be positive. With 0, read returns 0 every time and the loop never ends;
        // a negative size throws.
        byte[] buffer = new byte[bufferSize];
        int bytesRead;
        // read may fill only part of the buffer, so only bytesRead bytes are written. -1 ends the
        // loop.
        while ((bytesRead = in.read(buffer)) != -1) {
            out.write(buffer, 0, bytesRead);
        }
    }

    /**
     * Copies the file src to the file dst, replacing dst, with its attributes (such as permissions).
     */
    public static void copyFile(File src, File dst) throws IOException {
        Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
    }

    /**
     * Deletes the file, or the folder and everything in it.  Symbolic links are deleted, not followed.
     */
    public static void deleteRecursive(File file) throws IOException {
        // The symbolic link test stops the walk at a linked folder, so the link is deleted and its
        // target's contents stay.
        if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
            File[] children = file.listFiles();
            for (File eachChild : children == null ? new File[0] : children) {   // unlisted: the delete below fails
                deleteRecursive(eachChild);
            }
        }
        // Runs after the children are gone, because File.delete fails on a folder that is not
        // empty. The first failure stops the whole walk.
        if (!file.delete()) {
            throw new IOException("Could not delete " + file);
        }
    }

    /**
     * Closes the stream, if there is one, ignoring any error.
     */
    public static void closeQuietly(Closeable stream) {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (IOException e) {
            // ignored
        }
    }

    /**
     * URL-encodes the text as UTF-8 (a space becomes '+').
     */
    public static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e); // impossible: every JVM has UTF-8
        }
    }
}

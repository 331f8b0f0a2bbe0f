package com.nortetix.fmkit.types;

import com.nortetix.fmkit.FmCalculationException;
import com.nortetix.fmkit.PluginContext;
import com.nortetix.fmkit.PluginUtils;
import com.nortetix.fmkit.QuadChar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A container binary data that takes the form of a reference to a file.
 */
public class FileReference implements FMBinaryInterface {
    private short width;
    private short height;
    private String genericPath;
    private String macPath;
    private String winPath;
    private int type;
    private File file;
    /**
     * File reference data type.
     */
    public static final int TYPE_FILE = 0;

    /**
     * Image reference data type.
     */
    public static final int TYPE_IMAGE = 1;

    /**
     * Movie reference data type.
     */
    public static final int TYPE_MOVIE = 2;

    /**
     * Name used to designate file references of particular types.
     */
    private static final String[] TYPE_CODES = {"file", "image", "movie"};

    /**
     * Logger instance.
     */
    private static final Logger log = Logger.getLogger(FileReference.class.getName());

    private List streamTypes = null;
    private String referenceInfo;


    /**
     * Creates a new FileReference with the given referenceInfo. The string must conform to a specific format defined
     * by FileMaker: [size:width,height;] <file_label:divider[/host]unix_path[;file_labelmac:divider[/host]macos_path[;file_labelwin:divider[/host]unix_path]]> Where file_label is either "file", "image", or "movie" and divider is either " " or ":".
     * @param referenceInfo string that details the size and location of the file. Must not be null.
     * @see #isValidReferenceString(String)
     */
    public FileReference(String referenceInfo) {
        if (referenceInfo == null) {
            throw new NullPointerException("referenceInfo must not be null.");
        }
        // Stored before the Mac replacement below, so asString returns the string exactly as it
        // was given.
        this.referenceInfo = referenceInfo;

        Properties properties = new Properties();

        // On Mac, slashes escaped as %2F are turned into colons before parsing.
        if (PluginUtils.isMac()) {
            // replaceAll takes a regex in which \\% matches a literal percent sign. Only the
            // upper-case form %2F is replaced.
            referenceInfo = referenceInfo.replaceAll("\\%2F", ":");
        }

        try {
            PluginUtils.loadUnicodeProperties(properties, referenceInfo);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // Read as width,height, so size:640,480 gives 640 and 480. Without a comma both stay 0,
        // and a value that is not a number or lies outside the short range makes parseShort throw
        // NumberFormatException.
        String size = properties.getProperty("size");
        if (size != null) {
            int comma = size.indexOf(',');
            if (comma != -1) {
                width = Short.parseShort(size.substring(0, comma));
                height = Short.parseShort(size.substring(comma + 1));
            }
        }

        extractPathInfo(properties);
        // extractPathInfo leaves type at -1 when no label matched, and only then is there no
        // stream type.
        if (type != -1) {
            streamTypes = Collections.singletonList(QuadChar.FileData);
        } else {
            streamTypes = Collections.EMPTY_LIST;
        }
    }

    /**
     * Identifies the appropiate path and reference type.
     *
     * @param properties the parsed reference properties
     */
    private void extractPathInfo(Properties properties) {
        // Labels are tried in the order file, image, movie, and the first one present wins. The
        // mac and win paths are read only under that same label, so a reference with only filemac
        // or filewin entries ends with type -1 and no paths.
        for (int i = 0; i < TYPE_CODES.length; i++) {
            String eachType = TYPE_CODES[i];
            genericPath = properties.getProperty(eachType);
            if (genericPath != null) {
                macPath = properties.getProperty(eachType + "mac");
                winPath = properties.getProperty(eachType + "win");
                type = i;
                // Only a plain file: reference with no platform paths, whose path does not exist
                // as written, has %20 turned into spaces. For example, /My%20Files/a.txt becomes
                // /My Files/a.txt; other escapes are left as they are.
                if (referenceInfo != null && referenceInfo.startsWith("file:") && macPath == null && winPath == null && !new File(genericPath).exists()) {
                    String tmpPath = genericPath.replace("%20", " ");
                    if (!genericPath.equals(tmpPath)) {
                        log.log(Level.INFO, "URLDecoding genericPath '" + genericPath + "' to '" + tmpPath + "'");
                        genericPath = tmpPath;
                    }
                }

                break;

            }
            // Reached only when this label is absent. A match on a later label overwrites it, so
            // type stays -1 only when none of the labels is present.
            type = -1;
        }
    }

    /**
     * Returns the width of this FileReference.
     *
     * @return width if and only if this is an image file, 0 otherwise.
     */
    public short getWidth() {
        return width;
    }

    /**
     * Returns the height of this FileReference.
     *
     * @return height if and only if this is an image file, 0 otherwise.
     */
    public short getHeight() {
        return height;
    }

    /**
     * Returns true always.
     *
     * @return true indicating this is a file reference.
     */
    public boolean isReference() {
        return true;
    }

    /**
     * Returns the InputStream for this FileReference
     *
     * @param context context for use.
     * @return the InputStream for this file.
     * @throws FileNotFoundException if the file is not readable.
     */
    public InputStreamInfo getInputStreamInfo(final PluginContext context) throws FileNotFoundException {
        File file = getFile(context);
        // getFile(context) may return null or a file that does not exist, and both end as
        // FileNotFoundException.
        if (file == null || !file.exists()) {
            throw new FileNotFoundException("File not found");
        }

        if (file.isDirectory()) {
            throw new IllegalStateException("File " + file + " is a directory");
        }

        return new InputStreamInfo(file);
    }

    /**
     * @return type of file being referenced.
     */
    public int getType() {
        return type;
    }

    /**
     * Returns the File pointed to by this reference.
     * <p/>
     * Attempts to determine the file location from the generic path first.  Failing that,
     * attempts the platform specific path.
     *
     * @return the File pointed to by this reference.
     */
    public File getFile() {
        // The result is cached on the first call even when it is null or does not exist, so later
        // calls never look at the disk again.
        if (file == null) {
            File result = null;
            boolean isMac = PluginUtils.isMac();

            // Only an absolute generic path is tried here; a relative one is left to
            // getFile(PluginContext).
            if (genericPath != null && genericPath.startsWith("/")) {
                result = new File(genericPath);

                if (isMac && !result.exists()) {
                    // Fall back to the same path under /Volumes.
                    result = new File("/Volumes" + genericPath);
                }
            }

            // Platform paths are consulted only when the generic path gave no existing file:
            // macPath on Mac and winPath elsewhere, each only when absolute.
            if (result == null || !result.exists()) {
                if (isMac && macPath != null && macPath.startsWith("/")) {
                    result = new File(macPath);
                    if (!result.exists()) {
                        // Fall back to the same path under /Volumes.
                        result = new File("/Volumes" + macPath);
                    }
                } else if (!isMac && winPath != null && winPath.startsWith("/")) {
                    // The leading slash is dropped only before a drive, so /C:/Data/a.txt becomes
                    // C:\Data\a.txt, while /server/share/a.txt becomes \server\share\a.txt.
                    result = new File((winPath.matches("/\\w:.*") ? winPath.substring(1) : winPath).replace('/', '\\'));   // filewin:/C:/... names a drive
                }
            }

            // A missing file is still cached and returned; it is only logged.
            if (result == null || !result.exists()) {
                log.log(Level.WARNING, "FileReference " + this + " is for non-existent file: " + result);
            }

            file = result;
        }


        return file;
    }

    /**
     * Returns the File pointed to by this reference, resolving a relative path against the directory
     * of the current database file if needed.
     *
     * @param context Should be a valid PluginContext.
     * @return the File pointed to by this reference
     */
    public File getFile(final PluginContext context) {
        File result = getFile();
        // The database directory is tried only when the plain lookup found nothing that exists.
        if (result == null || !result.exists()) {
            if (context == null) {
                log.log(Level.WARNING, "Cannot resolve relative file path " + result + ", context is null");
                return null;
            }

            try {
                String dbFilePath = context.evaluateExpression("Get(FilePath)").getStringData();
                // Only a database path in file: form can anchor a relative path, and the five
                // characters of the prefix are cut. For example, file:/Shared/db.fmp12 gives
                // /Shared/db.fmp12, or /Volumes/Shared/db.fmp12 on Mac.
                if (dbFilePath != null && dbFilePath.startsWith("file:") && genericPath != null) {
                    dbFilePath = dbFilePath.substring(5);
                    if (PluginUtils.isMac()) {
                        dbFilePath = "/Volumes" + dbFilePath;
                    }

                    File dbDir = new File(dbFilePath).getParentFile();
                    // Returned without an existence check; getInputStreamInfo rejects it if it is
                    // missing.
                    result = new File(dbDir, genericPath);

                    log.log(Level.FINE, "Resolving file reference using dbFilePath {0} and relative path {1}, result is {2}",
                            new Object[]{dbFilePath, genericPath, result});
                } else {
                    // null for a database path not in file: form, or when there is no generic
                    // path.
                    return null;
                }
            } catch (FmCalculationException e) {
                throw new RuntimeException(e);
            }
        }
        return result;
    }

    public List getStreamTypes() {
        return streamTypes;
    }

    public QuadChar getBestQuadChar() {
        // null when no label matched, since the list is empty only for type -1.
        return (QuadChar) (streamTypes.isEmpty() ? null : streamTypes.get(0));
    }

    public InputStream getBestInputStream() {
        File file = getFile();
        try {
            // Uses the lookup without a context, so a path that only getFile(PluginContext) can
            // resolve ends here in a RuntimeException wrapping FileNotFoundException.
            return file == null ? null : new FileInputStream(file);
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the full reference string (ie. containing all locations).
     *
     * @return the string used to originally construct this reference.
     */
    public String asString() {
        return referenceInfo;
    }

    /**
     * Returns the input stream for streams of the given type; any type passed in will
     * return a valid stream result.
     *
     * @param type ignored
     * @return the InputStream.
     */
    public InputStream getStreamForType(QuadChar type) {
        return getBestInputStream();
    }

    /**
     * Returns the size of the referenced file.
     *
     * @return the size of the referenced file, 0 if there is none.
     */
    public long getTotalSize() {
        File file = getFile();
        // File.length gives 0 for a file that does not exist, and a null file also gives 0 here.
        return file == null ? 0 : file.length();
    }

    /**
     * Not implemented.
     *
     * @param data Ignored.
     * @throws AbstractMethodError
     *          Always.
     */
    public void setSoundData(byte[] data) {
        throw new AbstractMethodError("com.nortetix.fmkit.types.FileReference.setSoundData method not implemented.");
    }

    /**
     * Not implemented.
     *
     * @param data Ignored
     * @param type Ignored
     * @throws AbstractMethodError
     *          Always.
     */
    public void addDataStream(byte[] data, QuadChar type) {
        throw new AbstractMethodError("com.nortetix.fmkit.types.FileReference.addDataStream method not implemented.");
    }

    /**
     * Returns just the filename minus the directory path for this file.
     *
     * @return just the filename minus the directory path for this file.
     */
    public String getFileName() {
        File file = getFile();
        return (file == null) ? null : file.getName();
    }

    /**
     * Identifies that a String is indeed a reference string. For this to be true, it must start with one of the following:
     * <li> "file:</li>
     * <li> "filemac:</li>
     * <li> "filewin:</li>
     * <li> "image:</li>
     * <li> "imagemac:</li>
     * <li> "imagewin:</li>
     * <li> "movie:</li>
     * <li> "moviemac:</li>
     * <li> "moviewin:</li>
     * <li> "size:</li>
     * @param string referenceString to be process
     * @return True if this is a valid string reference
     */
    public static boolean isValidReferenceString(String string) {
       // Five is the length of the shortest accepted prefix, size: or file:.
       if (string != null && string.length() >= 5) {
            if (string.startsWith("size:")) {
                return true;
            }

            for (int i = 0; i < TYPE_CODES.length; i++) {
                String eachCode = TYPE_CODES[i];
                if (string.startsWith(eachCode + ":") ||
                    string.startsWith(eachCode + "mac:") ||
                    string.startsWith(eachCode + "win:")) {
                    return true;
                }
            }

        }
        return false;
    }


    /**
     * {@inheritDoc}
     */
    public String toString() {
        return "FileReference{" +
                "width=" + width +
                ", height=" + height +
                ", genericPath='" + genericPath + '\'' +
                ", macPath='" + macPath + '\'' +
                ", winPath='" + winPath + '\'' +
                ", type=" + type +
                ", file=" + file +
                '}';
    }
}

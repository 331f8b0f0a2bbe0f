package com.nortetix.fmkit;

import com.nortetix.fmkit.types.FMBinary;
import com.nortetix.fmkit.types.FMBinaryInterface;
import com.nortetix.fmkit.types.FMData;
import com.nortetix.fmkit.types.FileReference;
import com.nortetix.fmkit.types.InputStreamInfo;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.Format;
import java.text.ParseException;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Various static utility methods.*/
public class PluginUtils {

    private static final Logger log = Logger.getLogger(PluginUtils.class.getName());
    public static final char CARRIAGE_RETURN = '\r';
    public static final char NEWLINE = '\n';
    /**
     * Matches <tt>&lt;&lt;field&gt;&gt;</tt> merge placeholders. This pattern tries to exclude
     * some things that are obviously not field names, such as operators, brackets and line breaks.
     */
    protected static final Pattern MERGE_PATTERN = Pattern.compile("<<([^>+\\-*/^&=\ufffd<>(,;)\\[\\]\"$\\n\\r\"]+)>>");
    
    private static String PLATFORM_SPECIFIC_LINE_BREAK = null;

    /**
     * Provides basic merge field functionality with optional shortcut for formatting.
     * Merge fields without a table name that cannot be evaluated are retried
     * qualified with the current layout's table name.
     * @param context Required for evaluating fields
     * @param optionalFormat If provided, it will be used to format each merged value.  Fields that cannot be evaluated are skipped.
     * @param checkThread Passed on when reading the string data of each value
     * @return the merged string
     */
	public static String mergeString(PluginContext context, String mergeTemplate, Format optionalFormat, boolean checkThread) {

        if(mergeTemplate == null || mergeTemplate.length() == 0) {
            return mergeTemplate;
        }

        Matcher m = MERGE_PATTERN.matcher(mergeTemplate);
        StringBuffer result = new StringBuffer(mergeTemplate.length());
        String tableName = null;

        while (m.find()) {
            String fieldName = m.group(1);
            FMData value;
            try {
                value = context.evaluateExpression(fieldName);
            } catch (FmCalculationException e) {
                log.log(Level.SEVERE, "Error evaluating merge field '" + fieldName + "': " + e.toString(), e);
                // A name that already has a table qualifier is not retried.
                if(fieldName.indexOf(':') != -1) {
                    continue;   // definitely not going to find this one
                }
                // Attempt to evaluate the field with a qualifying table name
                try {
                // The layout table name is looked up at most once per call and reused for every
                // later unqualified field. If that lookup fails, the field is skipped like any
                // other failure.
                if(tableName == null) {
                    tableName = context.evaluateExpression("Get ( LayoutTableName )").getStringData();
                }
                value = context.evaluateExpression(tableName + "::" + fieldName);
                } catch(FmCalculationException e2) {
                    log.log(Level.SEVERE, "Unable to evaluate '" + fieldName + "'': ", e2);
                    continue;
                }
            }
            if(optionalFormat == null) {
                // An empty replacement followed by a plain append keeps '$' and '\' in field
                // values from being read as group references. Failed fields hit continue before
                // this point, so their <<placeholder>> text is copied through unchanged by the
                // next appendReplacement or appendTail.
                m.appendReplacement(result, "");
                String stringData = value.getStringData(checkThread);
                if (stringData != null) {
                    result.append(stringData);
                }
            } else {
                m.appendReplacement(result, "");
                optionalFormat.format(value, result, null);
            }
		}
		m.appendTail(result);
		return result.toString();
	}

	/** 
	 * Helper function for dealing with crossplatform line breaks
	 * Converts \r into \n.  See convertLineBreaksToFileMaker.
	 * 
	 * @param s The string to convert
	 * @return A copy of the string with Mac line seperators (\r)
	 * converted to Unix (\n) line seperators.
	 */
    public static String convertLineBreaksFromFilemaker(String s) {
        if (s == null) {
            return null;
        }
        if (s.indexOf(CARRIAGE_RETURN) >= 0) {
            // Each "\r" becomes "\n" separately, so "a\r\nb" becomes "a\n\nb".
            s = s.replace(CARRIAGE_RETURN, NEWLINE);
        }
        return s;
    }

    /**
     * Helper function for dealing with crossplatform line breaks.
     * This method munges "\r\n" combinations and will respect the current
     * platform.  Newlines are for unix, carriage returns are for mac.
     * Converts \n into \r.
     * 
     * @param s The string to convert
     * @return A copy of the string with Unix line separators (\n)
     * converted to Mac (\r) line separators.
     */
    public static String convertLineBreaksToFileMaker(String s) {
        if (s == null) {
            return null;
        }
        // On a Mac only "\n" is replaced, so "a\r\nb" becomes "a\r\rb".
        if (isMac()) {
            // this a mac
            if (s.indexOf(NEWLINE) >= 0) {
                s = s.replace(NEWLINE, CARRIAGE_RETURN);
            }
        } else {
            // not a mac. 
            if (s.indexOf(NEWLINE) != -1) {
                if (s.indexOf(CARRIAGE_RETURN) != -1) {
                    // Elsewhere "\r\n" pairs are collapsed first, so "a\r\nb\nc" becomes "a\rb\rc"
                    // rather than gaining a blank line.
                    s = s.replace("\r\n", "\r").replace(NEWLINE, CARRIAGE_RETURN);
                } else {
                    s = s.replace(NEWLINE, CARRIAGE_RETURN);
                }
            }
        }
        return s;
    }

    /**
     * Evaluates the FileMaker window position and size calculations.
     * @return The results as an AWT Rectangle to make it easy to work with AWT objects
     */
    public static Rectangle getFilemakerWindowBounds(PluginContext context) {
        try {
            int left = (int)context.evaluateExpression("Get(WindowLeft)").getLongData();
            int top = (int)context.evaluateExpression("Get(WindowTop)").getLongData();
            int width = (int)context.evaluateExpression("Get(WindowWidth)").getLongData();
            int height = (int)context.evaluateExpression("Get(WindowHeight)").getLongData();
            return new Rectangle(left, top, width, height);
        } catch (FmCalculationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Helper function for dealing with crossplatform line breaks
     * @return CARRIAGE_RETURN as a string, which FileMaker uses on every platform
     */
    public static String platformSpecificNewline() {
        // Lazy and unsynchronized. Racing threads can only store the same "\r" value.
        if (PLATFORM_SPECIFIC_LINE_BREAK == null) {
                PLATFORM_SPECIFIC_LINE_BREAK = String.valueOf(CARRIAGE_RETURN);
        }
        return PLATFORM_SPECIFIC_LINE_BREAK;
    }

    /** 
     * @return A boolean indicating if this plugin is running on a mac or not
     */
    public static boolean isMac() {
        return ISMAC;
    }

	/** 
	 * Helper function for opening a File given a Filemaker path.  Will check if the file exists
     * under /Volumes when running on a mac and will throw a log warning if a problem with the path
     * is detected and something unexpecTed happens.
	 * @param fmPath The path to retrive
	 * @return The equivalent to the current platform or null
	 */
	public static File fileForFMPath(String fmPath) {
        if (fmPath == null) {
            return null;
        }
        log.fine("Getting File for fmPath: " + fmPath);
        int index = fmPath.indexOf(":/");
        // Keeps the slash after the prefix. For example, "filemac:/HD/a.txt" becomes "/HD/a.txt".
        // Strings starting with "size:" are left alone.
        if (index != -1 && !fmPath.toLowerCase().startsWith("size:") && FileReference.isValidReferenceString(fmPath)) {
            fmPath = fmPath.substring(index + 1);
        }
 
        File result = new File(fmPath);

        if(isMac()) {
            // FileMaker paths on a mac start with the volume name rather than "/Volumes",
            // so check whether the first path component is a mounted volume
            int secondSlash = fmPath.indexOf('/', 2);
            if(secondSlash == -1 || !fmPath.startsWith("/") || fmPath.toLowerCase().startsWith("/volumes/")) {
                return result;
            }
            String firstPathComponent = fmPath.substring(1, secondSlash);
            File volume = new File("/Volumes", firstPathComponent);
            if(volume.exists()) {
                // File("/Volumes", "/HD/a.txt") resolves to "/Volumes/HD/a.txt". That result is
                // returned even if the file itself is missing.
                result = new File("/Volumes", fmPath);
                if(result.exists()) {
                    log.fine("File exists after prepending /Volumes to path name: " + result.getAbsolutePath());
                } else {
                    log.warning("Volume exists at " + volume.getAbsolutePath() + ", but file does not exist at " + result.getAbsolutePath());
                }
                return result;
            }

            if(result.exists()) {
                log.fine("No need to prepend /Volumes, file exists at " + result.getAbsolutePath());
            } else {
                log.warning("file does exist at existing path, and prepending /Volumes does not exist either: " + result.getAbsolutePath());
            }
        }
		return result;
	}

	/**
	 * Helper function for converting a File to something Filemaker will understand
	 * @param file This method uses the canonical (real) path, so you cannot just use relative or partial paths
     * @return the file path
	 */
	public static String fmPathForFile(File file) {
        String canonicalPath = canonicalPathForFile(file);
        if(canonicalPath == null || canonicalPath.length() == 0) {
            return null;
        }

        if (isMac()) {
            String volumePrefix = "/Volumes";
            if (canonicalPath.startsWith(volumePrefix + "/")) {
                // "/Volumes/HD/a.txt" becomes "/HD/a.txt".
                return canonicalPath.substring(volumePrefix.length());
            }

            int secondSlash = canonicalPath.indexOf('/', 1);
            if(secondSlash != -1) {
                // firstPathComponent keeps its leading slash, e.g. "/Users", so the check is for
                // "/Volumes/Users".
                String firstPathComponent = canonicalPath.substring(0, secondSlash);
                File fileInVolumes = new File(volumePrefix, firstPathComponent);
                if(fileInVolumes.exists()) {
                    return fmPathForFile(new File(volumePrefix, canonicalPath));
                }
            }

            // No top-level folder in our path corresponds to a valid mount point
            // We require all paths to start with either a slash or a volume name
            String prefix = getBootVolumeName();
            // With a boot volume named "Disk", "/Users/a" becomes "/Disk/Users/a". An empty name
            // leaves the path unchanged.
            if(prefix.length() > 0) {
                prefix = "/" + prefix;
            }
            return prefix + canonicalPath;
        } else {
            return canonicalPath;
        }
    }

    private static String canonicalPathForFile(File file) {
        if (file == null) {
            return null;
        }

        String canonicalPath;
        try {
            canonicalPath = file.getCanonicalPath();
        } catch (IOException e) {
            log.log(Level.WARNING, "Unable to get canonical path for " + file + ", using absolute path instead");
            canonicalPath = file.getAbsolutePath();
        }
        return canonicalPath;
    }

    private static final boolean ISMAC;
    static {
        String osName = System.getProperty("os.name");
        ISMAC = osName.toLowerCase().contains("mac");
        log.fine("osName: " + osName + "; isMac: " + ISMAC);
    }
    // Only called on Macs
    private static String bootVolumeName;
    public static String getBootVolumeName() {
        // The name is set to "" before osascript runs. A failed lookup is therefore cached too,
        // and the process runs at most once.
        if(bootVolumeName == null) {
            bootVolumeName = "";
            String[] commands = {"/usr/bin/osascript", "-s", "o", "-e", "tell application \"Finder\" to name of the startup disk"};
            Process process;
            try {
                process = Runtime.getRuntime().exec(commands);
                int exitCode = process.waitFor();
                if (exitCode == 0) {
                    // we got some sort of response
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    bootVolumeName = bufferedReader.readLine();
                    bufferedReader.close();
                    log.log(Level.INFO, "Boot volume name is '" + bootVolumeName + "'");
                    // A "-1" reply is treated as a failed lookup.
                    if("-1".equals(bootVolumeName)) {
                        log.log(Level.WARNING, "Invalid boot volume name " + bootVolumeName + ", returning empty string");
                        bootVolumeName = "";
                    }
                } else {
                    log.log(Level.WARNING, "Boot volume script exited with code " + exitCode + ", returning empty string");
                }
            } catch (Exception e) {
                log.log(Level.WARNING, "Couldn't get name of boot volume, returning empty string", e);
            }
        }
        return bootVolumeName;
    }

    /**
     * Get an InputStream for binary fields or generic strings.  Plugin clients can supply a string as a URL, *nix-style file path, or raw data.  A string containing a line break is treated as raw data.
     * @return The stream and useful information like the filename and mimetype
     * @throws java.io.IOException If there was a problem using the containers InputStream support
     */
    public static InputStreamInfo getInputStreamInfo(FMData data, PluginContext context) throws IOException {
        FMBinaryInterface binary = data.getFMBinary();
        // A null stream-type list marks a container that was never fully set up. An empty list
        // falls back to the field's string data.
        if (binary != null && binary.getStreamTypes() == null) {
            throw new IOException("This container object is not fully initialized.  This can happen if you nest plugin functions.  You should store container fields in an actual FileMaker field or variable before passing them to other function.");
        }
        InputStreamInfo result;
        if (binary != null && !binary.getStreamTypes().isEmpty()) {
            checkRead(binary);
            result = binary.getInputStreamInfo(context);
        } else {
            String resourceLocation = data.getStringData();
            checkRead(resourceLocation);
            result = getInputStreamInfoForString(resourceLocation);
        }
        return result;
    }

    public static void checkRead(String resourceLocation) throws SecurityException {
        if(Boolean.getBoolean("com.nortetix.fmkit.preventLocalFileAccess")) {
            boolean isUrl = resourceLocation.startsWith("http://") || resourceLocation.startsWith("https://");
            if(!isUrl) {
                throw new SecurityException("Local file access is not available due to security restrictions on this server.");
            }
        }
    }

    private static void checkRead(FMBinaryInterface binary) {
        // N.B. Normally this will already be loaded from the preferences file, we're just covering our bases here
        loadFmkitProperties();
        if(Boolean.getBoolean("com.nortetix.fmkit.preventLocalFileAccess")) {
            // Under the restriction, only FMBinary instances are readable.
            boolean isStored = binary instanceof FMBinary;
            if(!isStored) {
                throw new SecurityException("Local file access is not available due to security restrictions on this server.");
            }
        }
    }

    public static void checkWrite(File writeTo) {
        // N.B. Normally this will already be loaded from the preferences file, we're just covering our bases here
        loadFmkitProperties();
        if(Boolean.getBoolean("com.nortetix.fmkit.preventLocalFileAccess")) {
            String path = canonicalPathForFile(writeTo);
            String tmpDir = System.getProperty("java.io.tmpdir");
            // Both paths are canonicalized, so symlinks and ".." are resolved before the
            // comparison. Writes pass only inside java.io.tmpdir or /tmp.
            boolean isLocal = (tmpDir != null && isInFolder(path, new File(tmpDir))) || isInFolder(path, new File("/tmp"));
            if(!isLocal) {
                throw new SecurityException("Local file access is not available due to security restrictions on this server.");
            }
        }
    }

    private static boolean isInFolder(String path, File folder) {
        String base = canonicalPathForFile(folder);
        if (path == null || base == null || base.length() == 0) {
            return false;
        }
        // The trailing separator stops "/tmpx/f" from matching folder "/tmp".
        if (!base.endsWith(File.separator)) {
            base += File.separator;
        }
        return path.startsWith(base);
    }

    public static InputStreamInfo getInputStreamInfoForString(String resourceLocation) throws IOException {
        if (resourceLocation == null || resourceLocation.length() == 0) {
            return null;
        }

        // container fields on mac might look like this: filemac:/0022778.jpg
        if (resourceLocation.startsWith("filemac:")) {
            // "filemac:/HD/a.jpg" becomes "/Volumes/HD/a.jpg". "filewin:" is just stripped, so a
            // bare "filewin:" fails the empty check below.
            resourceLocation = "/Volumes" + resourceLocation.substring("filemac:".length());
        } else if (resourceLocation.startsWith("filewin:")) {
            resourceLocation = resourceLocation.substring("filewin:".length());
        }

        if(resourceLocation == null || resourceLocation.length() == 0) {
            throw new IllegalArgumentException("Invalid data parameter supplied");
        }

        InputStreamInfo result;
        int newlineIndex = resourceLocation.indexOf("\n");
        if(newlineIndex == -1) {
            newlineIndex = resourceLocation.indexOf("\r");
        }
        // Only strings with no line break, with ":/" after position 0, and starting with "http" or
        // "file" are opened as URLs. Spaces are the only characters encoded.
        if (newlineIndex == -1 && resourceLocation.indexOf(":/") > 0 && (resourceLocation.startsWith("http") || resourceLocation.startsWith("file"))) {
            resourceLocation = resourceLocation.replaceAll(" ", "%20");
            resourceLocation = resourceLocation.replaceAll("SuperContainer/Files", "SuperContainer/RawData");
            URL url = new URL(resourceLocation);
            result = getInputStreamInfoForUrl(url);
        } else if (newlineIndex == -1) {
            // what we've got is probably a file reference, not raw data
            File file = PluginUtils.fileForFMPath(resourceLocation);
            result = new InputStreamInfo(file);
        } else {
            // Text with a line break is served as UTF-8 bytes named "param.txt".
            byte[] buf = resourceLocation.getBytes("UTF-8");
            ByteArrayInputStream bais = new ByteArrayInputStream(buf);
            result = new InputStreamInfo(bais, "param.txt", buf.length, "text/plain");
        }
        return result;
    }

   public static InputStreamInfo getInputStreamInfoForUrl(URL url) throws IOException {
        URLConnection conn = url.openConnection();
        // Caching is disabled, so every call fetches again. The returned info holds the open
        // stream.
        conn.setUseCaches(false);
        String filename = filenameForUrlContents(url, conn.getHeaderField("content-disposition"), conn.getContentType());
        return new InputStreamInfo(conn.getInputStream(), filename, conn.getContentLength(), conn.getContentType());
    }

   public static String filenameForUrlContents(URL url, String contentDisposition, String contentType) {
        String filename = null;
        if (contentDisposition != null) {

            // A header like attachment; filename="r.pdf" yields "r.pdf": quotes are removed and
            // the name ends at the next ';'.
            int mark = contentDisposition.toLowerCase().indexOf("filename=");
            if (mark >= 0) {
                mark += "filename=".length();
                int mark2 = contentDisposition.indexOf(';', mark);
                if (mark2 == -1) {
                    mark2 = contentDisposition.length();
                }
                filename = contentDisposition.substring(mark, mark2);
                filename = filename.replaceAll("\"", "");
            }
        }

        if (filename == null) {
            // If there is no header name, the last path segment is used, falling back to "index".
            filename = url.getPath();
            if (filename != null) {
                int index = filename.lastIndexOf('/');
                if (index != -1) {
                    filename = filename.substring(index + 1);
                }
            }
            if (filename == null || filename.length() == 0) {
                filename = "index";
                log.log(Level.WARNING, "Unable to calculate filename for url '" + url + "', using '" + filename + "' as default value");
            }
        }

        // A name without a dot gets its extension from the content type. For example, "index" with
        // "text/html; charset=utf-8" becomes "index.html".
        if (filename.indexOf('.') == -1) {
            if (contentType != null) {
                int lastSlash = contentType.lastIndexOf('/');
                if (lastSlash != -1) {
                    int semicolonIndex = contentType.indexOf(';');
                    if (semicolonIndex == -1) {
                        semicolonIndex = contentType.length();
                    }
                    filename += '.' + contentType.substring(lastSlash + 1, semicolonIndex);
                }
            }
        }
        return filename;
    }


    /**
     * Intelligently parses a date out of a string.  If the string contains a space and a slash, it's expected both
     * a date and time will be available.  If a colon is present, only the time will be parsed out.  Otherwise,
     * only a date is attempted.
     *
     * @param dateFrom The date string
     * @return The date represented
     * @throws ParseException if no date could be extracted
     */
    static public Date dateforFmString(String dateFrom) throws ParseException {
        if (dateFrom == null || dateFrom.length() == 0) {
            return null;
        }
        // Checks run in this order, so "1/2/20 10:00:00" is parsed as date and time, not as a time
        // alone. All formats use the default locale.
        if (dateFrom.indexOf(' ') != -1 && dateFrom.indexOf('/') != -1) {
            return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).parse(dateFrom);
        } else if (dateFrom.indexOf(':') != -1) {
            return DateFormat.getTimeInstance(DateFormat.MEDIUM).parse(dateFrom);
        } else {
            return DateFormat.getDateInstance(DateFormat.SHORT).parse(dateFrom);
        }
    }

    public static Properties convertKeyValuesToMap(String[] keyValues) {
        if (keyValues == null) {
            return new Properties();
        }
        StringBuilder combinedString = new StringBuilder(keyValues.length * 40);
        for (int n = 0; n < keyValues.length; n++) {
            if (n > 0) {
                combinedString.append("\n");
            }
            combinedString.append(keyValues[n]);
        }
        Properties result = null;
        try {
            result = new Properties();
            loadUnicodeProperties(result, combinedString.toString());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // also add lowercase keys for convenience
        Map.Entry[] keys = result.entrySet().toArray(new Map.Entry[result.size()]);
        for (int i = 0; i < keys.length; i++) {
            Map.Entry eachEntry = keys[i];
            String eachValue = (String) eachEntry.getValue();
            Object oldKey = eachEntry.getKey();
            String lowercase = String.valueOf(oldKey).toLowerCase();
            if (!lowercase.equals(oldKey)) {
                result.setProperty(lowercase, eachValue);
            }
        }
        return result;
    }

    /**
     * Space and tab also count as separators. For example, "a b=c" gives key "a" and value "b=c".
     */
    private static final String keyValueSeparators = "=: \t\r\n\f";
    /**
     * Parses key-value pairs, one per line, splitting each at the first separator character
     * @param keyValues The lines to parse; null and empty lines are ignored
     * @param omitEmptyValues If true, keys with an empty value are left out
     * @return The parsed keys and values
     */
    public static CaseInsensitiveMap<String> convertKeyValuesToCaseInsensitiveMap(String[] keyValues, boolean omitEmptyValues) {
        CaseInsensitiveMap<String> result = new CaseInsensitiveMap<String>();

        if(keyValues == null) {
            return result;
        }

        // This permits an upstream developer to provide any key/value pair structure in a multitext field
        for(String eachLine : keyValues) {
            int length = eachLine == null ? 0 : eachLine.length();
            if(length != 0) {
                for (int i = 0; i < length; i++) {
                    char c = eachLine.charAt(i);
                    // A line with no separator is ignored. A leading separator gives an empty key,
                    // e.g. "=x" maps "" to "x".
                    if (keyValueSeparators.indexOf(c) != -1) {

                        // Found a key=value entry
                        String key = eachLine.substring(0, i).trim();
                        String value = eachLine.substring(i + 1).trim();

                        if(value.length() == 0 && omitEmptyValues) {
                            break;  // skip empty values
                        }
                        
                        result.put(key, value);
                        break;
                    }
                }
            }
        }
        return result;
    }
    // Splits each line at the first separator character into a key and a value
    public static void loadUnicodeProperties(Map p, String unicodeString) throws IOException {
        BufferedReader br = new BufferedReader(new StringReader(unicodeString));

        String eachLine = null;
        while ((eachLine = br.readLine()) != null) {
            int length = eachLine.length();
            if (length == 0) {
                continue;
            }
            for (int i = 0; i < length; i++) {
                char c = eachLine.charAt(i);
                if (keyValueSeparators.indexOf(c) != -1) {
                    p.put(eachLine.substring(0, i).trim(), eachLine.substring(i + 1).trim());
                    // Setting i to length ends the scan after the first separator.
                    i = length;
                }
            }
        }
    }

    public static void clearZeroLengthStrings(Properties p) {
        // The entries are copied so they can be removed while looping. Every value must be a
        // String, or the cast throws ClassCastException.
        Map.Entry[] entries = p.entrySet().toArray(new Map.Entry[p.size()]);
        for (int i = 0; i < entries.length; i++) {
            Map.Entry eachEntry = entries[i];
            if (((String) eachEntry.getValue()).length() == 0) {
                p.remove(eachEntry.getKey());
            }
        }
    }

    public static boolean booleanForString(String s) {
        // True for "1" or "true" in any case; "yes", null and anything else give false.
        return "1".equals(s) || s != null && Boolean.valueOf(s);
    }


    public static boolean booleanForString(String s, boolean defaultValueForEmptyString) {
        if (s == null || s.length() == 0) {
            return defaultValueForEmptyString;
        } else {
            return "1".equals(s) || s != null && Boolean.valueOf(s);
        }
    }

    public static boolean isHeadless() {
        return GraphicsEnvironment.isHeadless();
    }

    public static void loadFmkitProperties() {
        final String loadedPropertiesKey = "com.nortetix.fmkit.loadedProperties";
        if(Boolean.getBoolean(loadedPropertiesKey)) {
            return;
        }
        // The marker is set before reading, so the file is read at most once per JVM, even if
        // loading throws. Loaded keys overwrite existing system properties.
        System.setProperty(loadedPropertiesKey, "true");
        FileInputStream fis = null;
        try {
            File file = new File("/Library/Preferences/com.nortetix.fmkit.properties");
            if(file.exists() && file.canRead()) {
                log.log(Level.INFO, "Loading custom properties from /Library/Preferences/com.nortetix.fmkit.properties");
                fis = new FileInputStream(file);
                System.getProperties().load(fis);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if(fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Looks up a parameter given either as a key-value pair or, in the legacy format, by position.
     * @param props Typically an instance returned by {@link #convertKeyValuesToMap}
     * @param optionalParameters The parameters in their original form
     * @param key They key to lookup
     * @param index The index of the optionalParameter to apply if props does not contain 'key' and optionalParameters is non-null and optionalParameter is not a key-value pair
     * @return The value found, or null
     */
    public static String backwardsCompatibleProperty(Properties props, String[] optionalParameters, String key, int index) {
        String result = props.getProperty(key);
        if(result == null && optionalParameters != null && optionalParameters.length > index) {
            String positional = optionalParameters[index];
            // A positional value is used only if it contains no '='.
            if(positional != null && positional.indexOf('=') == -1) {
                log.log(Level.WARNING, "Legacy argument format for parameter '" + key + "' at position " + index + ", consider switching your FileMaker calculation to use the newer key=value parameter type syntax");
                result = positional;
            }
        }
        return result;
    }

    public static Color decodeColor(String colorString, int alpha) throws FeedbackException {
        // Make sure AWT is initialized before using Color
        PluginBridge.initAwt();

        if (colorString == null) {
            return null;
        }
        // Alpha is checked before parsing. Any alpha carried in a "#" value is replaced by this
        // one.
        if(alpha < 0 || alpha > 255) {
            throw new FeedbackException("Color alpha level must be between 0 and 255");
        }
        try {
            if(colorString.startsWith("#")) {
                Color parsed = Color.decode(colorString);
                // Rewrap, discarding its alpha level
                return new Color(parsed.getRed(), parsed.getGreen(), parsed.getBlue(), alpha);
            } else if(colorString.toLowerCase().startsWith("rgb")) {
                // Splitting "RGB(255,0,125)" on non-digits gives ["", "255", "0", "125"]. The
                // leading empty part is why indexes start at 1.
                String[] parts = colorString.split("[^0-9]+");
                return new Color(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), Integer.parseInt(parts[3]), alpha);
            } else {
                throw new IllegalArgumentException(colorString);
            }
        } catch(Exception e) {
            throw new FeedbackException("Invalid color format '" + colorString + "', colors should be formatted as #AABBCC or RGB(255,0,125)", e);
        }
    }
}

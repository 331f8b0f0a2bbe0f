/*
 * Bundles an input stream with its name, length, an optional content type and, when built from a
 * File, that File, so callers can read container data together with its metadata. The File
 * constructor opens a FileInputStream unless the file is a directory, in which case the stream is
 * null, and only that constructor records the file. The nested converter, once registered with
 * FMType, builds instances from plugin parameters through PluginUtils.getInputStreamInfo.
 */
package com.nortetix.fmkit.types;

import com.nortetix.fmkit.PluginContext;
import com.nortetix.fmkit.PluginUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Description of interesting file info.
 */
public final class InputStreamInfo {
    private InputStream stream;
    private String name;
    private long length;
    private String contentType;
    private File file;


    public InputStreamInfo(File file) throws FileNotFoundException {
        // A directory gives a null stream instead of an exception, while a missing file makes
        // FileInputStream throw FileNotFoundException before any field is set.
        this(file.isDirectory() ? null : new FileInputStream(file), file.getName(), file.length());
        // Assigned after the delegating call because this(...) must come first; the stream-based
        // constructors leave file null.
        this.file = file;
    }

    public InputStreamInfo(InputStream stream, String name, long length) {
        this(stream, name, length, null);
    }

    public InputStreamInfo(InputStream stream, String name, long length, String optionalContentType) {
        this.stream = stream;
        this.name = name;
        this.length = length;
        this.contentType = optionalContentType;
    }

    public InputStream getStream() {
        return stream;
    }

    public String getName() {
        return name;
    }

  /** Set the name of the stream. **/
    public void setName(String name) {
        this.name = name;
    }

    public long getLength() {
        return length;
    }

    public String getContentType() {
        return contentType;
    }

    /**
     * If possible, the file that provides the underlying InputStream.
     * @return file if available, null in other cases (ie. if the source is a network stream)
     */
    public File getFile() {
        return file;
    }

    /**
     * FMType can turn a parameter into an InputStreamInfo only after this converter has been
     * added.
     */
    public static void registerConverters() {
        FMType.addConverter(new InputStreamInfoConverter());
    }

    private static final class InputStreamInfoConverter implements Converter {
        public boolean canConvertTo(Class targetClass) {
            return targetClass == InputStreamInfo.class;
        }

        /**
         * IOException from PluginUtils.getInputStreamInfo is rethrown unchecked because
         * convertData declares no checked exceptions.
         */
        public Object convertData(FMData param, Class targetClass, PluginContext context) {
            try {
                return PluginUtils.getInputStreamInfo(param, context);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }
}

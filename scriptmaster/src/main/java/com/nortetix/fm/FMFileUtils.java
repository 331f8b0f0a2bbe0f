package com.nortetix.fm;

import com.nortetix.fmkit.PluginUtils;

import java.io.File;

/**
 * File helpers for FileMaker paths; {@link PluginUtils} does the work.
 */
public class FMFileUtils {
    /**
     * True when running on a Mac.
     */
    public static final boolean isMac = PluginUtils.isMac();

    /**
     * Converts a path of this platform to the path FileMaker gives the same file.
     *
     * @param path a path of this platform
     * @return the FileMaker path
     */
    public static String convertToFileMaker(String path) {
        // The path is only wrapped in a File, so it does not have to exist.
        return PluginUtils.fmPathForFile(new File(path));
    }
}

/*
 * Converts a FileMaker value that holds a path into a java.io.File by resolving the text through
 * PluginUtils.fileForFMPath, and is registered from FMType's static initializer.
 */
package com.nortetix.fmkit.types;

import com.nortetix.fmkit.PluginContext;
import com.nortetix.fmkit.PluginUtils;

import java.io.File;

/**
 * Converts FMData to Files.
 */
final class FileConverter implements Converter {

    public boolean canConvertTo(Class targetClass) {
        return File.class.equals(targetClass);
    }

    public Object convertData(FMData data, Class targetClass,
            PluginContext context) {
            // Empty data gives null instead of a File.
            if (data.isEmpty()) {
                return null;
            }
        return PluginUtils.fileForFMPath(data.getStringData());
    }

    public static void registerConverters() {
        FMType.addConverter(new FileConverter());
    }
    
}

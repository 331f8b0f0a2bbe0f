package com.nortetix.fmkit;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

/**
 * VersionInfo implements a version information object for the plugin environment. When plug-in
 * developers build a new version of a plugin, they should deploy Plugin classes which override
 * getVersion() to return the version information that ought to be used for that build.
 */
public class VersionInfo {
    /**
     * The version of the current license code
     */
    public final byte licenseVersion;

    /**
     * The version string to use to describe the plugin
     */
    public final String stringVersion;

    /**
     * The date on which the current major version of the plugin was released. This controls the enforcement
     * of portfolio license codes.
     */
    public final Date majorReleaseDate;

    public VersionInfo(byte licenseVersion, String stringVersion, String majorReleaseDateString) {
        if(stringVersion == null) {
            throw new NullPointerException("stringVersion must not be null.");

        }
        if(majorReleaseDateString == null) {
            throw new NullPointerException("majorReleaseDate must not be null.");
        }
        this.licenseVersion = licenseVersion;
        this.stringVersion = stringVersion;
        try {
            this.majorReleaseDate = DateFormat.getDateInstance(DateFormat.SHORT, Locale.US).parse(majorReleaseDateString);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    public VersionInfo(byte licenseVersion, String stringVersion, Date majorReleaseDate) {
        if(stringVersion == null) {
            throw new NullPointerException("stringVersion must not be null.");

        }
        if(majorReleaseDate == null) {
            throw new NullPointerException("majorReleaseDate must not be null.");
        }
        this.licenseVersion = licenseVersion;
        this.stringVersion = stringVersion;
        this.majorReleaseDate = majorReleaseDate;
    }

    public String toString() {
        return stringVersion;
    }
}

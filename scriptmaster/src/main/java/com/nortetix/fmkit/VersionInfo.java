package com.nortetix.fmkit;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

/** A simple data structure for the kit's version and release date
 *
 */
public class VersionInfo
{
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
    /**
     * Both strings must be non-null. The date text is parsed as a US short date, month first.
     */
    public VersionInfo( byte licenseVersion, String stringVersion, String majorReleaseDateString )
    {
        if( stringVersion == null )
            throw new  NullPointerException("stringVersion must not be null.");
        if( majorReleaseDateString == null )
            throw new NullPointerException ("majorReleaseDate must not be null.");

        this.licenseVersion = licenseVersion;
        this.stringVersion = stringVersion;
        try
        {
            // Parsing happens once here, so a string that doesn't parse fails at construction with
            // a RuntimeException rather than later.
            this.majorReleaseDate = DateFormat.getDateInstance(DateFormat.SHORT, 
                                                                Locale.US).parse(majorReleaseDateString);
        }  
        catch (ParseException e)
        {
            // Program erorr - there is not valid reason to do this.
            throw new RuntimeException(e);
        }
    }

    public VersionInfo( byte licenseVersion, String stringVersion, Date majorReleaseDate )
    {
        if( stringVersion == null )
            throw new  NullPointerException("stringVersion must not be null.");
        if( majorReleaseDate == null )
            throw new NullPointerException ("majorReleaseDate must not be null.");
        
        this.licenseVersion = licenseVersion;
        this.stringVersion = stringVersion;
        // The given Date is kept as passed, without parsing or checks beyond null.
        this.majorReleaseDate= majorReleaseDate;
    }

    public String toString()
    {
        return stringVersion;
    }
}

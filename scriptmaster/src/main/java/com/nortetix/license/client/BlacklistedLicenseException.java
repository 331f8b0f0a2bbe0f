package com.nortetix.license.client;

/**
 * Indicates the given license has been deactivated.
 */
public class BlacklistedLicenseException extends InvalidLicenseException {

    /**
     * Passes the whole license, not just its key, to the base exception.
     */
    public BlacklistedLicenseException(String message, License blacklistedLicense) {
        super(message, blacklistedLicense);
    }
}

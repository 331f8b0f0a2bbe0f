package com.nortetix.license.client;

/**
 * Indicates the given license key, or the demo period, has expired.
 */
public class ExpiredLicenseException extends InvalidLicenseException {

    /**
     * Takes only the key. For a demo license made by Registration this key is null.
     */
    public ExpiredLicenseException(String message, String licenseKey) {
        super(message, licenseKey);
    }
}

/*
 * Checked exception that carries the rejected license key and, when known, the licensee name, so
 * callers can report which input failed. Every constructor funnels into the four-argument one, and
 * values not given are null.
 */
package com.nortetix.license.client;

/**
 * Indicates the given license key is not valid.
 */
public class InvalidLicenseException extends Exception {
    private String licenseKey;
    private String licensedTo;

    public InvalidLicenseException(String message, String licenseKey) {
        this(message, licenseKey, null, null);
    }

    public InvalidLicenseException(String message, String licenseKey, String licensedTo) {
        this(message, licenseKey, licensedTo, null);
    }

    /**
     * invalidLicense must not be null, since its key and registered-to values are read directly.
     */
    public InvalidLicenseException(String message, License invalidLicense) {
        this(message, invalidLicense.getEncryptedKey(), invalidLicense.getRegisteredTo());
    }

    public InvalidLicenseException(String message, String licenseKey, Throwable cause) {
        this(message, licenseKey, null, cause);
    }

    public InvalidLicenseException(String message, String licenseKey, String licensedTo, Throwable cause) {
        super(message, cause);
        this.licenseKey = licenseKey;
        this.licensedTo = licensedTo;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public String getLicensedTo() {
        return licensedTo;
    }
}

package com.nortetix.license.client;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is used to register licenses for some provided product_id +
 * major_release_date + version tuple.  It includes support to determine
 * whether or not this is a demo version.
 *
 */
public class Registration implements Serializable {
    private final static Logger log = Logger.getLogger(Registration.class.getName());

    private byte version;
    private final short productCode;
    private final Date majorReleaseDate;
    private String licenseKey;
    private License cachedLicense;
    private String companyName;
    /**
     * Set once, when the object is built. The demo's two hours count from here, not from the first
     * checkLicense.
     */
    private final long createdDate = System.currentTimeMillis();
    /**
     * 0 means not yet set. The value is kept when the key or name changes.
     */
    private long expirationDate = 0;

    private boolean requireDemoLicense = false;
    /**
     * 7,200,000 ms. The int product fits well within int range before it is widened to long.
     */
    private static final long DEMO_TIMEOUT_MILLIS = 60*60*2*1000; // 2 hours

    /**
     * While true, portfolio licenses skip the product code, version and expiry checks.
     */
    private boolean portfolioAllowed = true;
    
    public Registration(byte version, short productCode, Date majorReleaseDate) {
        this.version = version;
        this.productCode = productCode;
        this.majorReleaseDate = majorReleaseDate;
    }

    public Registration(byte version, short productCode, String majorReleaseDate) {
        this(version, productCode, dateFor(majorReleaseDate));
    }

    /**
     * With no release date, checkLicense skips the maxReleaseDate check.
     */
    public Registration(byte version, short productCode) {
        this.majorReleaseDate = null;
        this.expirationDate = 0L;
        this.version = version;
        this.productCode = productCode;
    }

    private static Date dateFor(String majorReleaseDate) {
        try {
            // US short style, month/day/year. A string that does not parse makes the constructor
            // throw a RuntimeException.
            return DateFormat.getDateInstance(DateFormat.SHORT, Locale.US).parse(majorReleaseDate);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
        // Clearing the cache makes the next checkLicense build a License from the new name.
        cachedLicense = null;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public void setLicenseKey(String key) {
        this.licenseKey = key;
        cachedLicense = null;
    }

    public byte getVersion() {
        return version;
    }

    /**
     * The cache is not cleared, because checkLicense compares the version against the cached
     * license on every call.
     */
    public void setVersion(byte version) {
        this.version = version;
    }

    /**
     * Check the license and throw an InvalidLicenseException
     * if registration is not valid.
     *
     * @throws InvalidLicenseException on any kind of error
     */
    public void checkLicense() throws InvalidLicenseException {
        String companyName = getCompanyName();
        String licenseKey = getLicenseKey();

        // Checked before the cache, so an empty key fails even when a demo license was cached
        // earlier.
        if ((licenseKey == null || licenseKey.length() == 0) && requireDemoLicense) {
            throw new InvalidLicenseException("This product must be registered with a valid license key.", licenseKey);
        }

        if (cachedLicense == null) {
            // The demo applies only when both key and name are empty. Either one given alone goes
            // to createLicense.
            if ((licenseKey == null || licenseKey.length() == 0)
             && (companyName == null || companyName.length() == 0)) {
                cachedLicense = createDemoLicense();
            } else {
                cachedLicense = createLicense(licenseKey, companyName);
                // the license might actually be a demo, which must be handled differently

            }
            // Keys that decrypt may carry the demo variant too, so this runs after either path.
            if (cachedLicense.getVariant() == License.DEMO_VARIANT) {
                log.info("Registered successfully with demo license; will run for two hours after launch.");
                // Only the first time. Because expirationDate survives later key changes, a later
                // demo keeps the deadline of createdDate + 2 hours.
                if (getExpirationDate() == 0) {
                    // set the expiration date to two hours in the future
                    setExpirationDate(createdDate + DEMO_TIMEOUT_MILLIS);
                    log.log(Level.INFO, "Expiration date " + new Date(getExpirationDate()));
                }
                // For example, created at T with deadline T+2h, a demo key expiring at T+1h moves
                // the deadline to T+1h.
                if (cachedLicense.getExpirationDate() < getExpirationDate()) {
                    // if this license itself expires sooner, use that.  For demo only!
                    setExpirationDate(cachedLicense.getExpirationDate());
                }
            } else {
                log.fine("Registered successfully.");
                // Replaces any earlier demo deadline. Long.MAX_VALUE from a key without expiry
                // means the license never expires.
                setExpirationDate(cachedLicense.getExpirationDate());
            }
        }

        // A demo also counts as expired when the clock now reads earlier than createdDate.
        boolean isExpired = (System.currentTimeMillis() > expirationDate) ||
                            (cachedLicense.getVariant() == License.DEMO_VARIANT && (System.currentTimeMillis() < createdDate));

        // When allowed, a portfolio license needs only a non-demo variant and version 1.
        if (cachedLicense.isPortfolio() && isPortfolioAllowed()) {
             if (cachedLicense.getVariant() == License.DEMO_VARIANT || cachedLicense.getVersion() != 1) {
                 throw new InvalidLicenseException("Portfolio licenses cannot use DEMO variants, and cannot have version numbers which are not '1'", cachedLicense);
             }
        } else {
            if (productCode != cachedLicense.getProductCode()) {
                throw new InvalidLicenseException("License key provided is for a different product (expected " + productCode + "; found " + cachedLicense.getProductCode() + ")", licenseKey, companyName);
            }

            // For example, a license for version 3 passes for product versions 2 and 3 and fails
            // for 4.
            if (cachedLicense.getVersion() > 0 && cachedLicense.getVersion() < version) {
                // if the version is <= 0, always allow it.
                throw new InvalidLicenseException("License is for an older product version.", licenseKey, companyName);
            }

            if (isExpired) {
                if (cachedLicense.getVariant() == License.DEMO_VARIANT) {
                    throw new ExpiredLicenseException(
                        "DEMO mode expired! (" + productCode + ") You can continue to run in demo mode by restarting FileMaker," +
                        " or you can register with a valid license key from http://www.vendor.example.", cachedLicense.getEncryptedKey());
                } else {
                    throw new ExpiredLicenseException("This license key expired on " + new Date(getExpirationDate()), cachedLicense.getEncryptedKey());
                }
            }
        }

        // check maxReleaseDate
        if (majorReleaseDate != null && // maxReleaseDate == 0 means there is no release date limit
            cachedLicense.getMaxReleaseDate() != 0 &&
            majorReleaseDate.getTime() > cachedLicense.getMaxReleaseDate()) {
            // Reached for portfolio licenses too, because this check lies outside the branch
            // above.
            DateFormat df = DateFormat.getDateInstance();
            throw new InvalidLicenseException("Your license covers products released up to " +
                df.format(new Date(cachedLicense.getMaxReleaseDate())) +
                ", but the release date is " +
                df.format(majorReleaseDate), cachedLicense.getEncryptedKey());
        }

        // Checked last, so a deactivated key that also fails an earlier check reports that earlier
        // failure instead.
        if (cachedLicense.getVariant() == License.BLACKLISTED_VARIANT) {
            throw new BlacklistedLicenseException("This license has been deactivated.", cachedLicense);
        }

        // Registration complete!
    }

    /**
     * Subclasses which want to provide their own license behavior can override.
     *
     * @param licenseKey license key
     * @param companyName company name
     *
     * @return a License created with the provided license key and company name
     *
     * @throws InvalidLicenseException if the license key cannot be decrypted
     */
    protected License createLicense(String licenseKey, String companyName) throws InvalidLicenseException {
        // Throws from the License constructor when the name does not match the key.
        return new License(licenseKey, companyName);
    }

    /**
     * Subclasses which want to provide their own demo license behavior can override.
     *
     * @return a demo license
     */
    protected License createDemoLicense() {
        // Ordered now and expires two hours from now. Long.MAX_VALUE means no release limit, and
        // no key or name is set.
        return new License(0, productCode, version, License.DEMO_VARIANT, System.currentTimeMillis(),
                                        System.currentTimeMillis() + DEMO_TIMEOUT_MILLIS, Long.MAX_VALUE, null, null);
    }

    /**
     * Delegates to checkLicense and getLicenseInfo, returning the
     * checkLicense exception.getMessage() on errors.
     * @return valid license info or the exception message
     */
    public final String getLicenseInfo() {
        try {
            checkLicense();
            // Uses the cached license and expiration date that checkLicense has just set.
            return getLicenseInfo(cachedLicense, expirationDate);
        } catch (InvalidLicenseException e) {
            return e.getMessage();
        }
    }

    /**
     * Produce a string describing a given license as well as
     * when it is due to expire, in a human-readable format.
     *
     * @param license a license
     * @param expirationDate an expiration date
     * @return a human-readable description of the license
     */
    public String getLicenseInfo(License license, long expirationDate) {
        StringBuilder result = new StringBuilder();
        result.append("Major Version: ").append(getVersion()).append("\n");
        result.append("Type: ").append(license.getVariantName()).append("\n");
        result.append("Registered To: ").append(license.getRegisteredTo()).append("\n");
        // Long.MAX_VALUE means the license never expires, so the expiry line is left out.
        if (expirationDate != Long.MAX_VALUE) {
            String expirationLabel = (license.isPortfolio()) ? "Portfolio renewal date: " : "Expires on: ";
            result.append(expirationLabel).append(DateFormat.getDateTimeInstance().format(new Date(expirationDate))).append("\n");
        }
        return result.toString();
    }

    /**
     * Returns last license used for checkLicense().  Returns null if the
     * license could not be read for any reason.
     * @return return a license or null
     */
    public License getLicense() {
        // Checks only when nothing is cached. A license that was decrypted but failed a later
        // check stays cached and is returned; a key that could not be read leaves null.
        if (cachedLicense == null) {
            try {
                checkLicense();
            } catch (InvalidLicenseException e) {
                log.log(Level.FINER, "License is invalid", e);
            }
        }
        return cachedLicense;
    }

    public long getExpirationDate() {
        return expirationDate;
    }

    private void setExpirationDate(long expirationDate) {
        this.expirationDate = expirationDate;
    }

    public boolean isRequireDemoLicense() {
        return requireDemoLicense;
    }

    public void setRequireDemoLicense(boolean requireDemoLicense) {
        this.requireDemoLicense = requireDemoLicense;
    }

    private boolean isPortfolioAllowed() {
        return portfolioAllowed;
    }

    public void setPortfolioAllowed(boolean portfolioAllowed) {
        this.portfolioAllowed = portfolioAllowed;
    }
}

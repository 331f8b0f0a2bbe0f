package com.nortetix.license.client;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Registration implements Serializable {
    private static final Logger log = Logger.getLogger(Registration.class.getName());

    private byte version;
    private short productCode;
    private String licenseKey;
    private License cachedLicense;
    private String companyName;
    private final long createdDate;
    private long expirationDate;
    private boolean requireDemoLicense;

    private static final long DEMO_TIMEOUT_MILLIS = 1000L * 60L * 60L * 2L;

    public Registration(byte version, short productCode) {
        this.createdDate = System.currentTimeMillis();
        this.expirationDate = 0L;
        this.version = version;
        this.productCode = productCode;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
        this.cachedLicense = null;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public void setLicenseKey(String key) {
        this.licenseKey = key;
        this.cachedLicense = null;
    }

    public byte getVersion() {
        return version;
    }

    public void setVersion(byte version) {
        this.version = version;
    }

    //checkLicense is responsible for populating cachedLicense and expirationDate
    //we only want to call new License() once per change in companyName or licenseKey
    public void checkLicense() throws InvalidLicenseException
    {
        final String licenseKey = getLicenseKey();
        final String companyName = getCompanyName();

        if (licenseKey == null && requireDemoLicense)
        {
            throw new InvalidLicenseException("This product must be registered with a valid license key from http://www.vendor.example.", licenseKey);
        }

        if (cachedLicense == null)
        {
            if (licenseKey == null || "DEMO".equals(licenseKey) || companyName == null || "DEMO".equals(companyName))
            {	//Fake a registration with the demo license
                setCompanyName("DEMO");
                setLicenseKey("DEMO");
                cachedLicense = new License(0, productCode, version, (byte) 0, Long.MAX_VALUE, Long.MAX_VALUE, getLicenseKey(), getCompanyName());
            } else
            {
                cachedLicense = new License(licenseKey, companyName);
            }

            if (cachedLicense.getVariant() == 0)
            {
                log.info("Registered successfully with demo license; will run for two hours after launch.");

                if  (getExpirationDate() == 0)
                {
                    setExpirationDate(createdDate + DEMO_TIMEOUT_MILLIS);
                    log.log(Level.INFO, "Expiration date " + new Date(getExpirationDate()));
                }

                if (cachedLicense.getExpirationDate() < getExpirationDate()) setExpirationDate(cachedLicense.getExpirationDate());
            }
            else
            {
                log.fine("Registered successfully.");

                //Extract the expire time out of the cached license and use it to set the expiration date.
            	setExpirationDate(cachedLicense.getExpirationDate());
            }

        }


        boolean isExpired = System.currentTimeMillis() > expirationDate || ((cachedLicense.getVariant() == 0) && (System.currentTimeMillis() < createdDate));

        if (cachedLicense.isPortfolio()) {
            if(cachedLicense.getVariant() == 0 || cachedLicense.getVersion() != 1) {
                throw new InvalidLicenseException("Portfolio licenses cannot use DEMO variants, and cannot have version numbers which are not '1'", cachedLicense);
            }
        }
        else {
            if(productCode != cachedLicense.getProductCode())
                throw new InvalidLicenseException("License key provided is for a different product (expected " + productCode + "; found " + cachedLicense.getProductCode() + ")", licenseKey, companyName);

            if (cachedLicense.getVersion() > 0 && cachedLicense.getVersion() < version)
                throw new InvalidLicenseException("License is for an older product version.", licenseKey, companyName);

            if (isExpired)
            {
                if (cachedLicense.getVariant() == 0)
                    throw new ExpiredLicenseException("DEMO mode expired! You can continue to run in demo mode by restarting FileMaker, or you can register with a valid license key. Visit http://www.vendor.example to obtain a license key.", cachedLicense.getEncryptedKey());
                else
                    throw new ExpiredLicenseException("This license key expired on " + new Date(getExpirationDate()), cachedLicense.getEncryptedKey());
            }
        }
    }

    public String getLicenseInfo()
    {
        try
        {
            checkLicense();

            StringBuffer result = new StringBuffer();
            result.append("Major Version: ").append(getVersion()).append("\n");
            result.append("Type: ").append(cachedLicense.getVariantName()).append("\n");
            result.append("Registered To: ").append(cachedLicense.getRegisteredTo()).append("\n");
            if (expirationDate != Long.MAX_VALUE) {
                String expirationLabel = cachedLicense.isPortfolio() ? "Portfolio renewal date: " : "Expires on: ";
                result.append(expirationLabel).append(DateFormat.getDateInstance().format(new Date(expirationDate))).append("\n");
            }

            return result.toString();
        }
        catch (InvalidLicenseException e)
        {
            return e.getMessage();
        }
    }

    public License getLicense() {
        if (cachedLicense == null)
            try { checkLicense(); } catch (InvalidLicenseException e) { log.log(Level.FINER, "License is invalid", e); }

        return cachedLicense;
    }

    public long getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(long expirationDate) {
        this.expirationDate = expirationDate;
    }

    public boolean isRequireDemoLicense() {
        return requireDemoLicense;
    }

    public void setRequireDemoLicense(boolean requireDemoLicense) {
        this.requireDemoLicense = requireDemoLicense;
    }
}

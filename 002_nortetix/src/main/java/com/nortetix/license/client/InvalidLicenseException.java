package com.nortetix.license.client;

public class InvalidLicenseException extends Exception
{
    private String licenseKey;
    private String licensedTo;
    
    public InvalidLicenseException(String message, String licenseKey,
				   String licensedTo)
    {
        super(message);
        this.licenseKey = licenseKey;
        this.licensedTo = licensedTo;
    }
    
    public InvalidLicenseException(String message, String licenseKey)
    {
        this(message, licenseKey, null);
    }
    
    public InvalidLicenseException(String message, License invalidLicense)
    {
        this(message, invalidLicense.getEncryptedKey(), 
			 invalidLicense.getRegisteredTo());
    }
    
    public String getLicenseKey()
    {
        return licenseKey;
    }

    public String getLicensedTo()
    {
        return licensedTo;
    }

}

package com.nortetix.license.client;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

/**
 * Handles decryption of license keys.
 */
public class DefaultLicenseDecryptor implements LicenseDecryptor
{
    private Number productId;
    private Number version;
    private Number orderId;
    private Byte variant;
    private Date expirationDate;
    private Byte companyHash;
    
    private static final String INVALID_LICENSE_STRING =
        "Invalid license string.";

    public static final int HASH_LENGTH = 4;   // 4 bytes

    private char algorithmVersion;
    
    public static final byte[] SALT  = "NaCl".getBytes();
    
    public DefaultLicenseDecryptor(String licenseKey)
        throws InvalidLicenseException
    {
        ByteArrayParser parser =
            new ByteArrayParser(payloadForLicenseString(licenseKey));
        try
        {
            productId  = parser.readShort();
            version    = parser.readShort();
            variant    = parser.readByte();
            companyHash = parser.readByte();
            orderId    = parser.readInteger();
            if (parser.bytesRemaining() >= 8) {
            	expirationDate =
                 new Date(parser.readLong().longValue());
            }
        }
        catch (IOException ioe)
        {
            throw new InvalidLicenseException(
                "License string was incorrectly formatted.", licenseKey);
        }
    }

    public String toString()
    {
        return "DefaultLicenseDecryptor{" +
            "productId=" +      productId +
            ", version=" +      version +
            ", orderId=" +      orderId +
            ", expirationDate=" + expirationDate +
            ", variant=" +      variant +
            ", companyHash=" +  companyHash +
            '}';
    }


    /**
     * Returns the payload for a given license string.
     *
     * @exception InvalidLicenseException If the license string is in
     *              some way incorrect.
     */
    public byte[] payloadForLicenseString(String licenseString)
        throws InvalidLicenseException
    {
        if ((licenseString == null) || (licenseString.length() == 0))
        {
            throw new InvalidLicenseException("License string is empty", licenseString);
        }
        licenseString = licenseString.toUpperCase();
        algorithmVersion = licenseString.charAt(0);
        
        try
        {
            byte[] licenseBytes = licenseStringToBytes(licenseString.substring(1));
            
            byte[] digestBytes =
                new byte[HASH_LENGTH];
            byte[] payload =
                new byte[licenseBytes.length - digestBytes.length];


            ByteArrayInputStream byteInputStream =
                new ByteArrayInputStream(licenseBytes);

            // Read off the digest.
            byteInputStream.read(digestBytes, 0, digestBytes.length);
            // The payload is the remaining bytes.
            byteInputStream.read(payload, 0, payload.length);

            MessageDigest checksum = MessageDigest.getInstance("MD5");
            if (algorithmVersion == 'C') {
                // Version C keys are salted.
                checksum.reset();
                checksum.update(SALT);
            }
            byte[] payloadHashTmp = checksum.digest(payload);
            byte[] payloadHash = new byte[HASH_LENGTH];
            System.arraycopy(payloadHashTmp, 0, payloadHash, 0, payloadHash.length);
            
            if (!MessageDigest.isEqual(payloadHash, digestBytes))
            {
                throw new InvalidLicenseException(INVALID_LICENSE_STRING, licenseString);
            }
            return payload;
        }
        catch (NegativeArraySizeException err)
        {
            throw new InvalidLicenseException(
                INVALID_LICENSE_STRING, licenseString);
        }
        catch (NumberFormatException err)
        {
            throw new InvalidLicenseException(
                INVALID_LICENSE_STRING, licenseString);
        }
        catch (IllegalArgumentException err)
        {
            throw new InvalidLicenseException(
                INVALID_LICENSE_STRING, licenseString);
        }
        catch (NoSuchAlgorithmException err)
        {
            // MD5 should always be available.
            throw new RuntimeException(err);
        }
    }


    protected byte[] licenseStringToBytes(String licenseString)
        throws NumberFormatException, InvalidLicenseException
    {
        switch (algorithmVersion) {
            case 'B':
                BigInteger bigInt =
                    new BigInteger(licenseString, 36);
                if (bigInt.testBit(0)){
                    bigInt = bigInt.shiftRight(1).negate();
                }
                else
                {
                    bigInt = bigInt.shiftRight(1);
                }
                return bigInt.toByteArray();
        
            case 'C':
            	return Base32.decode(licenseString);

            default:
            // Unknown key format.
            throw new InvalidLicenseException(
            "This license type is not supported. " +
            "You may have switched the 'License Key' and 'Registered To' fields, " +
            "or need to upgrade to a newer version of the product.", licenseString);
        }
    }

    public Number getProductId()
    {
        return productId;
    }


    public Number getVersion()
    {
        return version;
    }


    public Number getOrderId()
    {
        return orderId;
    }


    public Byte getVariant()
    {
        return variant;
    }

	public Byte getCompanyHash() {
		return companyHash;
	}
	

    public Date getExpirationDate()
    {
        return expirationDate;
    }

	public boolean isRegisteredTo(String licenseeName) {
		if (licenseeName == null) {
			throw new NullPointerException("licenseeName must not be null.");
		}
		byte hashcodeByte = (byte)licenseeName.hashCode();
		byte b = (byte)Math.abs(hashcodeByte);
		if (b == (byte)0x80) {
			if (companyHash.byteValue() == (byte)0x80) {
				return true;
			} else {
				b = 127;
			}
		}
		
		return b == companyHash.byteValue();
	}

	public long getMaxReleaseDate() {
		return Long.MAX_VALUE;
	}

}

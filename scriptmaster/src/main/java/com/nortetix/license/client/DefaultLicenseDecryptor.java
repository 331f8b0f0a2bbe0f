/*
 * Decodes a license key into product, version, order, variant, licensee-hash and limit fields. The
 * constructor first calls payloadForLicenseString, which stores the key's first character as
 * algorithmVersion, decodes the rest with a scheme chosen by that character and checks a 4-byte
 * MD5 prefix (salted for C and D) before returning the payload. The constructor then reads fields
 * from the payload in a layout also chosen by algorithmVersion, so that call must come first. The
 * order date for B and C keys and the default max release date are filled lazily by their getters
 * and cached.
 */
package com.nortetix.license.client;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Makes available the information in a license.
 */
public class DefaultLicenseDecryptor implements LicenseDecryptor {

    private Number productId;
    private Number version;
    private Number orderId;
    private Date orderDate;
    private Byte variant;
    private Date expirationDate;
    private Date maxReleaseDate;
    private Short maxDevices;
    private Short maxRecords;
    private Byte companyHash;
    private static final String INVALID_LICENSE_STRING = "Invalid license string.";
    /**
     * Only the first 4 bytes of the MD5 digest are kept: decoded key bytes are these 4 checksum
     * bytes followed by the payload.
     */
    public static final int HASH_LENGTH = 4;
    private char algorithmVersion;
    /**
     * The salt to use for hashing.
     */
    public static final byte[] SALT = "SALT_PLACEHOLDER".getBytes();
    /**
     * Parsed once with a US short date format so the result does not depend on the default locale.
     */
    public static final Date EPOCH;

    static {
        try {
            EPOCH = DateFormat.getDateInstance(DateFormat.SHORT, Locale.US).parse("1/1/2000");
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Creates a DefaultLicenseDecryptor with the given license string.
     * @param licenseKey the license string to decode
     * @throws InvalidLicenseException if the license string is not valid
     */
    public DefaultLicenseDecryptor(String licenseKey) throws InvalidLicenseException {
        // Besides returning the checked payload, this call sets algorithmVersion, which the
        // branches below test.
        ByteArrayParser parser = new ByteArrayParser(payloadForLicenseString(licenseKey));

        try {
            // B and C layout: 2-byte product id, 2-byte version, 1-byte variant, 1-byte licensee
            // hash, 4-byte order id, then an optional 8-byte expiry in epoch milliseconds, 10 or
            // 18 bytes in all.
            if (algorithmVersion == 'B' || algorithmVersion == 'C') {
                productId = parser.readShort();
                version = parser.readShort();

                variant = parser.readByte();
                companyHash = parser.readByte();

                orderId = parser.readInteger();

                // The expiry is read only when at least 8 bytes remain; fewer trailing bytes are
                // left unread and expirationDate stays null.
                if (parser.bytesRemaining() >= 8) {
                    expirationDate = new Date(parser.readLong().longValue());
                }

                orderDate = null; // Wait until we need to look up the date.
            } else if (algorithmVersion == 'D') {
                // D layout is packed: 2-byte product id, 1-byte version, variant and licensee
                // hash, a 3-byte order id and a 2-byte day count for the order date, 9 bytes
                // before the optional fields.
                productId = parser.readShort();
                version = parser.readByte();
                variant = parser.readByte();
                companyHash = parser.readByte();

                orderId = parser.readIntegerMidget();
                orderDate = dateForDays(parser.readShort());

                if (parser.bytesRemaining() > 0) {
                    // A flag byte says which optional 2-byte fields follow, in bit order: bit 0
                    // expiry, bit 1 max release date, bit 2 max devices, bit 3 max records. A flag
                    // of 0x05 reads expiry then max devices, 4 bytes; fields whose bit is clear
                    // stay null.
                    byte fieldIdentifierBitSet = parser.readByte();

                    if ((fieldIdentifierBitSet & (1 << 0)) == (1 << 0)) {
                        expirationDate = dateForDays(parser.readShort());
                    }

                    if ((fieldIdentifierBitSet & (1 << 1)) == (1 << 1)) {
                        maxReleaseDate = dateForDays(parser.readShort());
                    }

                    if ((fieldIdentifierBitSet & (1 << 2)) == (1 << 2)) {
                        maxDevices = parser.readShort();
                    }

                    if ((fieldIdentifierBitSet & (1 << 3)) == (1 << 3)) {
                        maxRecords = parser.readShort();
                    }
                }

            } else {
                throw new IllegalStateException("Unknown algorithm version: " + algorithmVersion);

            }
        } catch (IOException e) {
            // Running out of bytes in ByteArrayParser ends here, so a key whose checksum matches
            // but whose payload is too short for its layout is still rejected.
            throw new InvalidLicenseException("License string was incorrectly formatted.", licenseKey);
        }
    }

    /**
     * Adds the signed day count to the start of the fixed base day set below, in the default time
     * zone: 10 gives ten days later, -1 the day before. Since readShort is signed, stored counts
     * above 32767 come out negative.
     */
    private Date dateForDays(Short aShort) {
        if (aShort == null) {
            return new Date();
        }

        Calendar cal = Calendar.getInstance();
        cal.set(2000, 0, 1, 0, 0, 0);
        cal.add(Calendar.DAY_OF_YEAR, aShort.shortValue());

        return cal.getTime();
    }

    public String toString() {
        return "DefaultLicenseDecryptor{" +
                "productId=" + productId +
                ", version=" + version +
                ", orderId=" + orderId +
                ", expirationDate=" + expirationDate +
                ", maxReleaseDate=" + maxReleaseDate +
                ", variant=" + variant +
                ", companyHash=" + companyHash +
                '}';
    }

    /**
     * Returns the byte[] that makes up the payload of the licenseKey, removing any encoding or length bytes.
     *
     * @param licenseString the license string.
     * @return the payload bytes, after the checksum has been verified.
     * @throws InvalidLicenseException if the license string is not formatted properly.
     */
    public byte[] payloadForLicenseString(String licenseString) throws InvalidLicenseException {
        if (licenseString != null) {
            // Trimming before the empty check means a key of only whitespace is reported as empty.
            licenseString = licenseString.trim();
        }

        if (licenseString == null || licenseString.length() == 0) {
            throw new InvalidLicenseException("License string is empty", licenseString);
        }

        // Uppercasing makes the version letter and the encoded body case-insensitive.
        licenseString = licenseString.toUpperCase();

        // Stored in a field so licenseStringToBytes and the constructor see it; it is set even if
        // decoding or the checksum later fails.
        algorithmVersion = licenseString.charAt(0);

        try {
            byte[] licenseBytes = licenseStringToBytes(licenseString.substring(1));

            byte[] digestBytes = new byte[HASH_LENGTH];
            // If the decoded bytes are shorter than 4, the length is negative and the
            // NegativeArraySizeException is turned into InvalidLicenseException below.
            byte[] payload = new byte[licenseBytes.length - digestBytes.length];

            ByteArrayInputStream byteInputStream = new ByteArrayInputStream(licenseBytes);
            byteInputStream.read(digestBytes, 0, digestBytes.length);
            byteInputStream.read(payload, 0, payload.length);

            MessageDigest checksum = MessageDigest.getInstance("MD5");

            // For C and D the salt is fed before the payload, so the digest is MD5 of salt plus
            // payload; B keys use MD5 of the payload alone.
            if (algorithmVersion == 'D' || algorithmVersion == 'C') {
                checksum.reset();
                checksum.update(SALT);
            }

            byte[] payloadHashTmp = checksum.digest(payload);
            byte[] payloadHash = new byte[HASH_LENGTH];

            System.arraycopy(payloadHashTmp, 0, payloadHash, 0, payloadHash.length);

            // Any difference between the 4 stored bytes and the first 4 digest bytes rejects the
            // key.
            if (!MessageDigest.isEqual(payloadHash, digestBytes)) {
                throw new InvalidLicenseException(INVALID_LICENSE_STRING, licenseString);
            }

            return payload;
        } catch (NegativeArraySizeException err) {
            throw new InvalidLicenseException(INVALID_LICENSE_STRING, licenseString, err);
        } catch (NumberFormatException err) {
            // Bad base-36 digits for B keys raise NumberFormatException, a subclass of
            // IllegalArgumentException, so this clause catches it before the next one.
            throw new InvalidLicenseException(INVALID_LICENSE_STRING, licenseString, err);
        } catch (IllegalArgumentException err) {
            throw new InvalidLicenseException(INVALID_LICENSE_STRING, licenseString, err);
        } catch (NoSuchAlgorithmException err) {
            // Should not happen
            throw new RuntimeException(err);
        }
    }

    /**
     * Returns an array of bytes according to the given license string and algorithm version codes recorded.
     *
     * @param licenseString the license string without its algorithm version prefix
     * @return the array of bytes
     */
    protected byte[] licenseStringToBytes(String licenseString) throws NumberFormatException, InvalidLicenseException {
        // B bodies are one base-36 number whose lowest bit holds the sign: "9" is 9, bit 0 set,
        // shifted to 4 and negated to -4, giving the byte 0xFC; "8" gives 4, the byte 0x04. C and
        // D use two different Base32 alphabets.
        switch (algorithmVersion) {
            case 'B':
                BigInteger bigInt = new BigInteger(licenseString, 36);

                if (bigInt.testBit(0)) {
                    bigInt = bigInt.shiftRight(1);
                    bigInt = bigInt.negate();
                } else {
                    bigInt = bigInt.shiftRight(1);
                }

                return bigInt.toByteArray();
            case 'C':
                return Base32.decode(licenseString);
            case 'D':
                return Base32LicenseChars.decode(licenseString);

            default:
                // Reached for any first character other than B, C or D, so every key with an
                // unknown version letter fails here before parsing.
                throw new InvalidLicenseException("This license type is not supported. You may have switched the 'License Key' and 'Registered To' fields, or need to upgrade to a newer version of the product.", licenseString);
        }
    }


    //
    // JavaBean
    //
    public Number getProductId() {
        return productId;
    }

    public Number getVersion() {
        return version;
    }

    public Number getOrderId() {
        return orderId;
    }

    public Date getOrderDate() {
        // Only B and C keys leave orderDate null, so only they reach the order-number lookup.
        if (orderDate == null) {
            orderDate = lookupOrderDateByOrderNumber();
        }
        return orderDate;
    }

    private Date lookupOrderDateByOrderNumber() {
        try {
            DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, Locale.US);

            // Order id 0 has its own date; other ids are checked against ascending limits and the
            // first limit not below the id wins, so 12000 (above 11636, at most 13350) falls in
            // the second bucket. Ids above the last limit share the last bucket's date.
            if (orderId.intValue() == 0) {
                return df.parse("7/1/10");
            }

            if (orderId.intValue() <= 11636) {
                return df.parse("4/15/2009");
            } else if (orderId.intValue() <= 13350) {
                return df.parse("6/16/2009");
            } else if (orderId.intValue() <= 14713) {
                return df.parse("7/31/2009");
            } else if (orderId.intValue() <= 15851) {
                return df.parse("9/10/2009");
            } else if (orderId.intValue() <= 17097) {
                return df.parse("10/30/2009");
            } else if (orderId.intValue() <= 18850) {
                return df.parse("12/21/2009");
            } else if (orderId.intValue() <= 19518) {
                return df.parse("2/1/2010");
            } else if (orderId.intValue() <= 22097) {
                return df.parse("4/30/2010");
            } else if (orderId.intValue() <= 23662) {
                return df.parse("7/1/2010");
            } else {
                return df.parse("7/1/2010");
            }

        } catch (ParseException e) {
            // Should not happen -- all dates shown are valid.
            throw new RuntimeException(e);
        }
    }

    public Byte getVariant() {
        return variant;
    }

    public Byte getCompanyHash() {
        return companyHash;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    /**
     * Compares the low byte of the name's hashCode, made non-negative, with the stored hash: a low
     * byte of -5 becomes 5. A low byte of -128 stays -128 after abs and the byte cast, so it
     * matches a stored -128 and is otherwise compared as 127.
     */
    public boolean isRegisteredTo(final String licenseeName) {
        if (licenseeName == null) {
            throw new NullPointerException("licenseeName must not be null.");
        }

        byte hashcodeByte = (byte) licenseeName.hashCode();
        byte b = (byte) Math.abs((int) hashcodeByte);
        if (b == Byte.MIN_VALUE) {
            if(companyHash.byteValue() == Byte.MIN_VALUE) {
                // Edge case: both hashes are -128
                return true;
            }
            b = Byte.MAX_VALUE;
        }

        return b == companyHash.byteValue();
    }

    /**
     * Returns epoch milliseconds; when the key carried no max release date, a default is computed
     * once and cached, with Long.MAX_VALUE acting as no limit for products other than 35.
     */
    public long getMaxReleaseDate() {
        if (maxReleaseDate == null) {
            if (productId.intValue() == 35) {
                // Product 35 defaults to one year after the order date.
                Calendar cal = new GregorianCalendar();
                // Using getOrderDate means a B or C key triggers the order-number lookup here.
                cal.setTime(getOrderDate());
                cal.add(Calendar.YEAR, 1);
                maxReleaseDate = cal.getTime();
            } else {
                maxReleaseDate = new Date(Long.MAX_VALUE);
            }
        }
        return maxReleaseDate.getTime();
    }

    public Short getMaxDevices() {
        return maxDevices;
    }

    public Short getMaxRecords() {
        return maxRecords;
    }
}

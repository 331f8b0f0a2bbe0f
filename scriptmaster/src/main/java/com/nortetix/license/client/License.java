/*
 * Holds the decoded fields of one license key as fixed values and maps its variant byte to a
 * display name and a ranking. An instance is built either from explicit field values or from a key
 * and registered name that DefaultLicenseDecryptor decodes and checks. Registration then compares
 * the product code, version, dates and variant against the running product. Dates are epoch
 * milliseconds, and compareTo orders licenses by variant rank so that the strongest sorts last.
 */
package com.nortetix.license.client;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;

/**
 * Container class to hold information about a given license.
 *
 */
public class License implements Serializable, Comparable<License> {

    private final int orderID;
    private final short productCode;
    private final short version;
    /**
     * Epoch milliseconds of the newest release the license covers; Registration treats 0 as no
     * release-date limit.
     */
    private final long maxReleaseDate;
    /**
     * Epoch milliseconds after which the license lapses; the key-decoding constructor stores
     * Long.MAX_VALUE when the key has no expiration, and Registration then prints no expiry line.
     */
    private final long expirationDate;
    /**
     * Epoch milliseconds of the order, or 0 when built by the constructor that takes no order
     * date, which toHtml then renders as the start of the epoch.
     */
    private final long orderDate;
    /**
     * One of the *_VARIANT codes below; it selects both the display name and the comparison rank.
     */
    private final byte variant;
    /**
     * The key text as given, kept for messages and exceptions; it is null for the demo license
     * that Registration builds from fields.
     */
    private final String encryptedKey;
    private final String registeredTo;

    public final static byte DEMO_VARIANT = 0;

    public final static byte STANDARD_VARIANT = 1;

    public final static byte ENTERPRISE_VARIANT = 2;

    public final static byte DEVELOPER_VARIANT = 3;

    public final static byte DEVELOPER_ENTERPRISE_VARIANT = 4;

    public final static byte FBA_ENTERPRISE_VARIANT = 5;

    public final static byte PROFESSIONAL_EDITION_VARIANT = 6;

    public final static byte FREE_VARIANT = 7;

    public final static byte SINGLE_USER_VARIANT = 8;

    public final static byte ADD_ON_VARIANT = 9;

    /**
     * Marks a deactivated key; it falls to the default rank of 100 in comparisons, and
     * Registration rejects it with BlacklistedLicenseException.
     */
    public final static byte BLACKLISTED_VARIANT = 0x7F;

    /**
     * When portfolio use is allowed, Registration accepts a license with this product code for any
     * product, as long as its variant is not demo and its version is 1.
     */
    public final static int PORTFOLIO_PRODUCT_CODE = 35;

    public static final char ALGORITHM_VERSION_B = 'B';
    public static final char ALGORITHM_VERSION_C = 'C';
    public static final char ALGORITHM_VERSION_D = 'D';

    public License(int orderID, short productCode, short version, byte variant, long orderDate, long expirationDate, long maxReleaseDate, String licenseKey, String companyName) {
        this.orderID = orderID;
        this.productCode = productCode;
        this.version = version;
        this.variant = variant;
        this.orderDate = orderDate;
        this.expirationDate = expirationDate;
        this.maxReleaseDate = maxReleaseDate;
        this.encryptedKey = licenseKey;
        this.registeredTo = companyName;
    }

	/**
	 * Same as the full constructor but without an order date, so orderDate is fixed at 0.
	 */
	public License(int orderID, short productCode, short version,
	    byte variant, long expirationDate, long maxReleaseDate, 
		String licenseKey, String companyName) {
		this.orderID = orderID;
		this.productCode = productCode;
		this.version = version;
		this.variant = variant;
		this.expirationDate = expirationDate;
		this.maxReleaseDate = maxReleaseDate;
		this.encryptedKey = licenseKey;
		this.registeredTo = companyName;
		this.orderDate = 0;
	}

    /**
     * Create a new License by passing in the encrypted key and
     * company registered to.
     *
     * @param encryptedKey the encrypted key
     * @param registeredTo the company
     *
     * @throws IllegalArgumentException
     */
    public License(String encryptedKey, String registeredTo) throws IllegalArgumentException, InvalidLicenseException {
        this.encryptedKey = encryptedKey;
        // The key is kept exactly as passed, but the name is trimmed before it is checked and
        // stored, so spaces around typed input do not break the match.
        if (registeredTo != null) { registeredTo = registeredTo.trim(); }
        // The decryptor decodes every other field from the key; a name mismatch throws
        // InvalidLicenseException before any field except the key is set.
        DefaultLicenseDecryptor decryptor = new DefaultLicenseDecryptor(encryptedKey);
        if (!decryptor.isRegisteredTo(registeredTo)) {
            throw new InvalidLicenseException("The license key is valid, but the registered to name was entered incorrectly.", encryptedKey, registeredTo);
        }
        this.registeredTo = registeredTo;
        this.orderID = decryptor.getOrderId().intValue();
        this.productCode = decryptor.getProductId().shortValue();
        this.version = decryptor.getVersion().shortValue();
        this.variant = decryptor.getVariant();
        this.orderDate = decryptor.getOrderDate().getTime();
        // A key without an expiration becomes Long.MAX_VALUE, so comparing it with the current
        // time never finds it expired.
        this.expirationDate = (decryptor.getExpirationDate() == null) ? Long.MAX_VALUE : decryptor.getExpirationDate().getTime();
        this.maxReleaseDate = decryptor.getMaxReleaseDate();
    }

    public int getOrderID() {
        return orderID;
    }

    public short getProductCode() {
        return productCode;
    }

    public short getVersion() {
        return version;
    }

    public byte getVariant() {
        return variant;
    }

    public long getExpirationDate() {
        return expirationDate;
    }

    public long getMaxReleaseDate() {
        return maxReleaseDate;
    }

    public String getEncryptedKey() {
        return encryptedKey;
    }

    public String getRegisteredTo() {
        return registeredTo;
    }

    public String getVariantName() {
        return variantNameForByte(variant);
    }

    /**
     * Any byte without a case falls through to a generic label that includes the raw value; for
     * example, 42 gives "Unknown License Type 42".
     */
    public static String variantNameForByte(byte variantByte) {
        switch (variantByte) {
            case DEMO_VARIANT :
                return "Demo version";
            case FREE_VARIANT :
                return "Free License";
            case STANDARD_VARIANT :
                return "Standard License";
            case ENTERPRISE_VARIANT :
                return "Enterprise License";
            case DEVELOPER_VARIANT :
                return "Developer License (Workgroup)";
            case DEVELOPER_ENTERPRISE_VARIANT :
                return "Solution Bundling License";
            case FBA_ENTERPRISE_VARIANT :
                return "FBA Member License";
            case PROFESSIONAL_EDITION_VARIANT :
                return "Professional Edition";
            case SINGLE_USER_VARIANT:
                return "Single User License";
            case BLACKLISTED_VARIANT :
                return "Disabled";
        }
        return "Unknown License Type " + variantByte;
    }

    public boolean isPortfolio() {
        return getProductCode() == PORTFOLIO_PRODUCT_CODE;
    }

    /**
     * Orders licenses by rank difference: ENTERPRISE (50) against STANDARD (30) returns 20, so an
     * ascending sort ends with the highest-ranked license. Ranks stay within 0 to 100, so the
     * subtraction cannot overflow.
     */
    public int compareTo(License o) {
        return getRegistrationPriority() - o.getRegistrationPriority();
    }

    /**
     * Provide a number for the variant type to be used in comparisons with other types.
     *
     * @return an int which represents where this fits in the prioritization list
     */
    private int getRegistrationPriority() {
        // higher order trumps lower order
        switch (variant) {
            // Ranks are spaced by ten, and DEVELOPER (40) sits above STANDARD (30). The default of
            // 100 covers BLACKLISTED, ADD_ON and any unknown byte, so those outrank every listed
            // variant.
            case DEMO_VARIANT :
                return 0;
            case FREE_VARIANT :
                return 10;
            case SINGLE_USER_VARIANT:
            return 20;
            case DEVELOPER_VARIANT :
            return 40;
            case STANDARD_VARIANT :
                return 30;
            case ENTERPRISE_VARIANT :
                return 50;
            case DEVELOPER_ENTERPRISE_VARIANT: // same as solution bundler
                return 60;
            case FBA_ENTERPRISE_VARIANT:
                return 70;
            case PROFESSIONAL_EDITION_VARIANT:
                return 80;
            default:
                return 100;
        }
    }

    @Override
    public String toString() {
        return "License{" +
                "orderID=" + orderID +
                ", productCode=" + productCode +
                ", version=" + version +
                ", maxReleaseDate=" + maxReleaseDate +
                ", expirationDate=" + expirationDate +
                ", variant=" + variant +
                ", encryptedKey='" + encryptedKey + '\'' +
                ", registeredTo='" + registeredTo + '\'' +
                '}';
    }

    public String toHtml() {
        // Uses the default locale's medium date style, so the rendered dates vary with the JVM
        // locale; an expirationDate of Long.MAX_VALUE renders as a date far in the future.
        DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
        return "<table>" +
                "<tr><td>registeredTo</td><td>"+ registeredTo + "</td></tr>" +
                "<tr><td>expirationDate</td><td>"+ df.format(new Date(expirationDate)) + "</td></tr>" +
                "<tr><td>maxReleaseDate</td><td>"+ df.format(new Date(maxReleaseDate)) + "</td></tr>" +
                "<tr><td>orderDate</td><td>"+ df.format(new Date(orderDate)) + "</td></tr>" +
                "<tr><td>orderId</td><td>"+ orderID + "</td></tr>" +
                "<tr><td>productCode</td><td>"+ productCode + "</td></tr>" +
                "<tr><td>variant</td><td>"+ variant + "</td></tr>" +
                "<tr><td>version</td><td>"+ version + "</td></tr>"
                + "</table>";
    }

    public long getOrderDate() {
        return orderDate;
    }
}

package com.nortetix.license.client;

import java.io.Serializable;

public class License implements Serializable, Comparable {
	private final int orderID;
	private final short productCode;
	private final short version;
	private final long maxReleaseDate; // Use Long.MAX_VALUE for unexpiring.
	private final long expirationDate; // Use Long.MAX_VALUE for unexpiring.
	private final byte variant;
	private final String encryptedKey;
	private final String registeredTo;

	public final static byte DEMO_VARIANT       = 0;
	public final static byte STANDARD_VARIANT   = 1;
	public final static byte ENTERPRISE_VARIANT = 2;
	public final static byte DEVELOPER_VARIANT  = 3;
	public final static byte DEVELOPER_ENTERPRISE_VARIANT = 4;
	public final static int PORTFOLIO_PRODUCT_CODE = 35;
	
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
	}

	public License(String encryptedKey, String registeredTo)
	throws IllegalArgumentException, InvalidLicenseException {
		this.encryptedKey = encryptedKey;
		DefaultLicenseDecryptor decryptor =
			new DefaultLicenseDecryptor(encryptedKey);
		if (!decryptor.isRegisteredTo(registeredTo)) {
			throw new InvalidLicenseException("The license key is valid, but the " +
				"registered to name was entered incorrectly.", encryptedKey,
				registeredTo);
		} else {
			this.registeredTo = registeredTo;
		}
		orderID = decryptor.getOrderId().intValue();
		productCode = decryptor.getProductId().shortValue();
		version = decryptor.getVersion().shortValue();
		variant = decryptor.getVariant().byteValue();
		expirationDate = (decryptor.getExpirationDate() == null) ?
				Long.MAX_VALUE : decryptor.getExpirationDate().getTime();
		maxReleaseDate = decryptor.getMaxReleaseDate();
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
	   switch(variant) {
	      case DEMO_VARIANT:
	         return "Demo version";
	      case STANDARD_VARIANT:
	         return "Standard License";
	      case ENTERPRISE_VARIANT:
	         return "Enterprise License";
	      case DEVELOPER_VARIANT:
	      	return "Developer License (Workgroup)";
	      case DEVELOPER_ENTERPRISE_VARIANT:
	      	return "Developer License (Enterprise)";
	      default:
	         return "Unknown License Type";
	   }
	}

   public boolean isPortfolio() {
      return getProductCode() == PORTFOLIO_PRODUCT_CODE;
   }


	public int compareTo(Object o) {
		byte other = ((License)o).getVariant();
		if ((variant == DEVELOPER_VARIANT) &&
			((other == ENTERPRISE_VARIANT) ||
			(other == DEVELOPER_ENTERPRISE_VARIANT))) {
			return -1;
		} else {
			return variant - other;
		}
	}
}

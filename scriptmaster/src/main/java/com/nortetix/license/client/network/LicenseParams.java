/*
 * Holds the final settings that the online and offline license checks read: who the key is
 * registered to, the key, product code and version, offline limits and connection flags. The
 * constructor rejects a product code or major version that is zero or negative and stores every
 * other argument as given.
 */
package com.nortetix.license.client.network;

import java.util.Date;

public class LicenseParams {
	/**
	 * Fields are package-private so OnlineModel, OfflineModel and LicensePluginModel in this
	 * package read them directly.
	 */
	final String registeredTo;
	final String licenseKey;
	final boolean allowDemo;
	final short productCode;
	final byte majorVersion;
	final String versionString;
	final String extraInfo;
	final boolean keepConnectionOpen;
	final String fmEnvironment;
	/**
	 * OfflineModel treats zero as never allowed offline; otherwise it is the number of days a
	 * cached key stays valid.
	 */
	final int maxDaysOffline;
	final Date majorReleaseDate;
	final boolean allowPortfolio;
	final boolean updateFromDatabaseOnEveryRequest;

	public LicenseParams(
			String registeredTo,
			String licenseKey,
			boolean allowDemo,
			short productCode,
			byte majorVersion,
			String versionString,
			String extraInfo,
			boolean keepConnectionOpen,
			String fmEnvironment,
			int maxDaysOffline,
			Date majorReleaseDate,
			boolean allowPortfolio,
			boolean updateFromDatabaseOnEveryRequest) {

		int pc = (int)productCode;
		if (pc < Short.MIN_VALUE || pc > Short.MAX_VALUE) {
			throw new IllegalArgumentException("productCode parameter must be between " + Short.MIN_VALUE +
					" and " + Short.MAX_VALUE);
		}
		if (majorVersion < Byte.MIN_VALUE || majorVersion > Byte.MAX_VALUE) {
			throw new IllegalArgumentException("majorVersion parameter must be between " + Byte.MIN_VALUE +
					" and " + Byte.MAX_VALUE);
		}
		// A productCode of 0 or -3 throws here, so the preference keys OfflineModel builds from it
		// always hold a positive code.
		if (pc <= 0) {
			throw new IllegalArgumentException("productCode must not be empty.");
		}
		if (majorVersion <= 0) {
			throw new IllegalArgumentException("majorVersion must not be empty.");
		}

		this.registeredTo = registeredTo;
		this.licenseKey = licenseKey;
		this.allowDemo = allowDemo;
		this.productCode = productCode;
		this.majorVersion = majorVersion;
		this.versionString = versionString;
		this.extraInfo = extraInfo;
		this.keepConnectionOpen = keepConnectionOpen;
		this.fmEnvironment = fmEnvironment;
		this.maxDaysOffline = maxDaysOffline;
		this.majorReleaseDate = majorReleaseDate;
		this.allowPortfolio = allowPortfolio;
		this.updateFromDatabaseOnEveryRequest = updateFromDatabaseOnEveryRequest;
	}
}

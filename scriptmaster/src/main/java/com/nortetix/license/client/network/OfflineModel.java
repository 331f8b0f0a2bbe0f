/*
 * Checks a license without the network, using a key and a timestamp kept in Java user Preferences
 * under the given node. After an online success, cacheLicense stores the key and the current time;
 * checkLicense later reads both back, runs the Registration check on the key, enforces the offline
 * day limit and only then records the License and returns a new random session id. Values read
 * from preferences are kept in fields for the life of the instance.
 */
package com.nortetix.license.client.network;

import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.license.client.License;
import com.nortetix.license.client.Registration;

import java.util.UUID;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class OfflineModel {
	private static final Logger log = Logger.getLogger(OfflineModel.class.getName());

	private final LicenseParams params;
	private final String prefsNode;
	private String cachedLicenseKey;
	private long cachedOn;
	private License license;

	public OfflineModel(LicenseParams params, String prefsNode) {
		this.params = params;
		this.prefsNode = prefsNode;
	}

	/**
	 * Checks the cached license key, and also checks that the user has not exceeded the maximum number of
	 * allowed offline days.
	 *
	 * @return a new random sessionId.
	 * @throws InvalidLicenseException if the software fails the license check, especially if,
	 * after failure, the software should close.
	 */
	public String checkLicense() throws InvalidLicenseException {
		checkRegistration();
		return UUID.randomUUID().toString();
	}

	private void checkRegistration() throws InvalidLicenseException {
		String cachedLicenseKey = getCachedLicenseKey();
		// No cached key means no online check has ever cached one for this product code under this
		// node.
		if (cachedLicenseKey == null) {
			throw new InvalidLicenseException(
					"You must have a network connection when you use this software for the first time.",
					(String)null);
		}
		Registration reg = new Registration(params.majorVersion, params.productCode, params.majorReleaseDate);
		reg.setCompanyName(params.registeredTo);
		reg.setPortfolioAllowed(params.allowPortfolio);
		reg.setLicenseKey(cachedLicenseKey);
		reg.checkLicense();
		// The day limit is checked after the key itself, and license is assigned only when both
		// pass, so getLicense stays null after a failure.
		checkOfflineMaxDays();
		license = reg.getLicense();
		log.info("Local license check succeeded");
	}

	private void checkOfflineMaxDays()
	throws InvalidLicenseException {
		long cachedOn = getCachedOn();
		// Zero is tested before the date arithmetic. Otherwise 1000L keeps the product in long,
		// e.g. 7 days is 604,800,000 ms past the cache time; a missing timestamp reads as 0, so
		// the deadline is then measured from the epoch.
		if (params.maxDaysOffline == 0) {
			// A zero value means that they can *never* go offline.
			throw new InvalidLicenseException("Please connect to the internet to use this software",
					params.licenseKey, params.registeredTo);
		} else if (System.currentTimeMillis() > cachedOn + params.maxDaysOffline * 1000L * 60 * 60 * 24) {
			throw new InvalidLicenseException("You have been offline for more than " + params.maxDaysOffline + " days, please connect to the internet.",
					params.licenseKey, params.registeredTo);
		}
	}

	private String getCachedLicenseKey() {
		if (cachedLicenseKey == null) {
			cachedLicenseKey = getPrefs().get(prefKeyForLicense(), null);
		}
		return cachedLicenseKey;
	}

	private long getCachedOn() {
		if (cachedOn == 0) {
			// A missing entry defaults to "0"; a non-numeric stored value makes parseLong throw
			// NumberFormatException.
			cachedOn = Long.parseLong(getPrefs().get(prefKeyForCacheTimestamp(), "0"));
		}
		return cachedOn;
	}

	public void cacheLicense(String licenseKey) throws BackingStoreException {
		// An empty or null key leaves any earlier cached key and timestamp untouched.
		if (licenseKey == null || licenseKey.length() == 0) {
			return;
		}
		this.cachedLicenseKey = licenseKey;
		this.cachedOn = System.currentTimeMillis();
		Preferences prefs = getPrefs();
		prefs.put(prefKeyForLicense(), licenseKey);
		prefs.put(prefKeyForCacheTimestamp(), String.valueOf(cachedOn));
		prefs.flush();
	}

	private String prefKeyForLicense() {
		// Keys are per product code, so licenses for different products don't collide.
		return "com.nortetix.license." + params.productCode + ".license";
	}

	private String prefKeyForCacheTimestamp() {
		return "com.nortetix.license." + params.productCode + ".cachedOn";
	}

	private Preferences getPrefs() {
		return Preferences.userRoot().node(prefsNode);
	}

	public License getLicense() {
		return license;
	}

}

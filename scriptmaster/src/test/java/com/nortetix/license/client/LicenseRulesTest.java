/*
 * Tests License key parsing and ranking: bad keys raise InvalidLicenseException with fixed
 * messages, the key's first letter selects a decoder whose failure becomes the cause, an
 * unregistered Registration falls back to a two-hour demo, variant bytes rank licences, and
 * LicensePluginModel runs without a key only when demo use is allowed.
 */
package com.nortetix.license.client;

import com.nortetix.license.client.network.LicenseParams;
import com.nortetix.license.client.network.LicensePluginModel;
import org.junit.Test;

import static com.nortetix.license.client.License.*;
import static org.junit.Assert.*;

public class LicenseRulesTest {
    private static final String INVALID = "Invalid license string.";

    /**
     * Like Runnable but allowed to throw checked exceptions, so both the License constructor and
     * checkLicense calls fit in a lambda.
     */
    interface Check { void run() throws Exception; }

    private static InvalidLicenseException refusal(Check check) throws Exception {
        try {
            check.run();
        } catch (InvalidLicenseException e) {
            return e;
        }
        // Thrown after the try so the catch cannot take it; any other exception from the check
        // propagates unchanged.
        throw new AssertionError("not refused");
    }

    private static InvalidLicenseException refusal(String key) throws Exception {
        return refusal(() -> new License(key, "Someone"));
    }

    @Test
    public void emptyMalformedAndFailedChecksumKeysAreRefused() throws Exception {
        // A single space is refused as empty.
        assertEquals("License string is empty", refusal(" ").getMessage());
        assertEquals(INVALID, refusal("B!").getMessage());
        assertEquals(INVALID, refusal("CAB").getMessage());
        // The unknown first letter X is reported as an unsupported type rather than an invalid
        // string.
        assertTrue(refusal("XABC").getMessage().startsWith("This license type is not supported."));
        InvalidLicenseException checksum = refusal("B1234567890ABCDEF");
        assertEquals(INVALID, checksum.getMessage());
        // A null cause separates a checksum failure from a decoding failure, which carries the
        // decoder's exception as its cause.
        assertNull(checksum.getCause());
    }

    @Test
    public void eachKeyTypeReachesItsDecoder() throws Exception {
        // C: RFC 4648 letters decode (then fail the checksum); digits 8, 9 are no RFC 4648 characters
        assertNull(refusal("CABCDEFGHIJKLMNOP").getCause());
        assertTrue(refusal("C23456789ABCDEFGH").getCause() instanceof IllegalArgumentException);
        // D: license characters decode; I and O are no license characters
        assertNull(refusal("D23456789ABCDEFGH").getCause());
        assertTrue(refusal("DABCDEFGHIJKLMNOP").getCause() instanceof IllegalArgumentException);
    }

    @Test
    public void unregisteredRunsOnTwoHourDemo() throws Exception {
        Registration registration = new Registration((byte) 1, (short) 42, "1/1/2020");
        registration.checkLicense();
        assertEquals(DEMO_VARIANT, registration.getLicense().getVariant());
        long ahead = registration.getExpirationDate() - System.currentTimeMillis();
        // The demo lasts 2 hours, which is 7,200,000 ms; the lower bound of 7,140,000 leaves one
        // minute for the time between checkLicense and this read.
        assertTrue(ahead > 7_140_000 && ahead <= 7_200_000);
    }

    @Test
    public void variantNamesAndPriorityOrder() {
        assertEquals("Demo version", variantNameForByte(DEMO_VARIANT));
        assertEquals("Single User License", variantNameForByte(SINGLE_USER_VARIANT));
        assertEquals("Disabled", variantNameForByte(BLACKLISTED_VARIANT));
        // ADD_ON_VARIANT has no display name, so the fallback text shows its number 9.
        assertEquals("Unknown License Type 9", variantNameForByte(ADD_ON_VARIANT));
        byte[] ascending = {DEMO_VARIANT, FREE_VARIANT, SINGLE_USER_VARIANT, STANDARD_VARIANT, DEVELOPER_VARIANT,
            ENTERPRISE_VARIANT, DEVELOPER_ENTERPRISE_VARIANT, FBA_ENTERPRISE_VARIANT, PROFESSIONAL_EDITION_VARIANT, ADD_ON_VARIANT};
        for (int i = 1; i < ascending.length; i++) {
            // Each adjacent pair is compared both ways, checking both signs along the chain.
            assertTrue(license(ascending[i - 1]).compareTo(license(ascending[i])) < 0);
            assertTrue(license(ascending[i]).compareTo(license(ascending[i - 1])) > 0);
        }
        // Blacklisted and add-on compare equal, so 0 does not imply the same variant.
        assertEquals(0, license(BLACKLISTED_VARIANT).compareTo(license(ADD_ON_VARIANT)));
    }

    private static License license(byte variant) {
        return new License(1, (short) 42, (short) 1, variant, 0, Long.MAX_VALUE, Long.MAX_VALUE, null, null);
    }

    @Test
    public void pluginModelRunsDemoWithoutKeyOnlyWhenAllowed() throws Exception {
        assertEquals("demo", model(true).checkLicense());
        assertEquals("You must supply a registeredTo name and licenseKey",
            refusal(() -> model(false).checkLicense()).getMessage());
    }

    private static LicensePluginModel model(boolean allowDemo) {
        return new LicensePluginModel(new LicenseParams(null, null, allowDemo, (short) 42, (byte) 1,
            "1.0", null, false, null, 0, null, false, false), "test");
    }
}

package com.nortetix.license.client;

import java.util.Date;

/**
 * The information decrypted from a license key, as read by {@link License}.
 */
public interface LicenseDecryptor {

    Number getProductId();

    Number getVersion();

    Number getOrderId();

    Date getOrderDate();

    Byte getVariant();

    /**
     * May be null for a key without expiry; License turns this into Long.MAX_VALUE.
     */
    Date getExpirationDate();

    long getMaxReleaseDate();
}

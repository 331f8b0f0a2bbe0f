package com.nortetix.license.client;

import java.net.InetAddress;

/**
 * Another node on the network which announced the same license.
 */
public class LicenseConflictNode {
    private final String nodeName;
    private final InetAddress address;

    public LicenseConflictNode(String nodeName, InetAddress address) {
        this.nodeName = nodeName;
        this.address = address;
    }

    public String toString() {
        // The address must not be null. A null name prints as "null".
        return nodeName + " at " + address.getHostAddress();
    }
}

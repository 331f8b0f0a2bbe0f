package com.nortetix.license.client;

import java.util.List;

/**
 * Indicates that other nodes on the network are using the same license.
 */
public class LicenseConflictException extends Exception {
    private final List<LicenseConflictNode> conflictingAddresses;

    public LicenseConflictException(List<LicenseConflictNode> conflictingAddresses) {
        // The list must not be null, because its size and contents go into the message. Each node
        // prints as "name at address".
        super("License in use by " + conflictingAddresses.size() + " other node(s): " + conflictingAddresses);
        this.conflictingAddresses = conflictingAddresses;
    }

    public List<LicenseConflictNode> getConflictingAddresses() {
        return conflictingAddresses;
    }
}

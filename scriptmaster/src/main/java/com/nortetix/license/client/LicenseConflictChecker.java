/*
 * Watches a multicast group for other nodes that broadcast the same byte pattern and raises
 * LicenseConflictException once enough distinct nodes appear. The constructor fixes a node name of
 * at most 40 UTF-8 bytes and joins the group. checkForConflicts then starts a sender thread that
 * repeatedly multicasts the pattern followed by that name. Meanwhile the calling thread receives
 * packets, skips foreign patterns and its own name, and counts the rest by name. Both threads
 * share one socket under its monitor, and the socket is closed when the check ends, so each
 * instance supports a single check.
 */
package com.nortetix.license.client;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Detects other nodes on a multicast group that announce the same byte pattern.
 */
public class LicenseConflictChecker {
    private final static Logger log = Logger.getLogger(LicenseConflictChecker.class.getName());

    private final byte[] bytePattern;
    private final InetAddress groupAddress;
    private final int port;
    /**
     * Milliseconds used as the sender's pause between packets, as the receive timeout that ends
     * each listening window, and as the back-off after an I/O error.
     */
    private final int checkFrequency;
    /**
     * Number of distinct other node names that must be heard within one listening window to raise
     * a conflict.
     */
    private final int conflictCountThreshold;
    /**
     * Maps each node name to its sender address for the current window; it is cleared at the start
     * of every window, so nodes that went quiet stop counting.
     */
    private final HashMap<String, InetAddress> conflicts;
    private final MulticastSocket socket;
    private final String nodeName;

    public LicenseConflictChecker(byte[] bytePattern, int checkFrequency, InetAddress groupAddress, int port, int conflictCountThreshold, String nodeName) throws IOException {
        this.bytePattern = bytePattern;
        this.groupAddress = groupAddress;
        this.port = port;
        this.checkFrequency = checkFrequency;
        this.conflictCountThreshold = conflictCountThreshold;
        this.conflicts = new HashMap<String, InetAddress>(conflictCountThreshold);
        if (nodeName == null) {
            nodeName = UUID.randomUUID().toString();
        }
        // The name must fit the 40 bytes the receive buffer leaves after the pattern. It is first
        // cut to 40 chars, then trailing chars are dropped until the UTF-8 form fits; for example,
        // 40 two-byte chars (80 bytes) shrink to 20 chars.
        if (nodeName.length() > 40) { nodeName = nodeName.substring(0, 40); }
        while (nodeName.getBytes("utf-8").length > 40) {
            nodeName = nodeName.substring(0, nodeName.length()-1);
        }
        this.nodeName = nodeName;
        socket = new MulticastSocket(port);
        // A receive that waits this long without a packet throws SocketTimeoutException, which
        // closes the current listening window.
        socket.setSoTimeout(checkFrequency);
        socket.joinGroup(groupAddress);
    }

    /**
     * Blocks the caller until a conflict is found, which is rethrown, or until a sleep is
     * interrupted, which returns normally; in both cases the sender is stopped and the socket
     * closed.
     */
    public void checkForConflicts() throws LicenseConflictException {
        // start our license check
        Thread licenseCheckSend = new Thread(new Runnable() {
            public void run() {
                // this has to be generated here to ensure that nodeName is sent as utf-8, not with the default encoding
                byte[] nodeBytes;
                try {
                    nodeBytes = nodeName.getBytes("utf-8");
                } catch (UnsupportedEncodingException e) {
                    throw new RuntimeException(e);
                }

                // The packet holds the pattern bytes followed directly by the UTF-8 name, which is
                // the layout the receiver splits apart.
                byte[] bytesToSend = new byte[bytePattern.length + nodeBytes.length];
                System.arraycopy(bytePattern, 0, bytesToSend, 0, bytePattern.length);
                System.arraycopy(nodeBytes, 0, bytesToSend, bytePattern.length, nodeBytes.length);
                final DatagramPacket packetOut = new DatagramPacket(bytesToSend, 0, bytesToSend.length, groupAddress, port);

                for (;;) {
                    try {
                        // Holding the socket monitor keeps this send from overlapping a receive,
                        // so a send may wait until the current receive returns or times out.
                        synchronized (socket) {
                            try {
                                socket.leaveGroup(groupAddress);
                                try {
                                    log.finer("Sending packet...");
                                    socket.send(packetOut);
                                } finally {
                                    // Rejoining in finally keeps the socket in the group even when
                                    // the send fails.
                                    socket.joinGroup(groupAddress);
                                }
                            } catch (IOException e) {
                                // Send failures are only logged; the loop keeps sending until the
                                // thread is interrupted.
                                log.log(Level.WARNING, "Unable to send license check packet; ignoring and continuing: " + e.toString(), e);
                            }
                        }
                        Thread.sleep(checkFrequency);
                    } catch (InterruptedException e) {
                        log.log(Level.INFO, "LicenseCheckSend thread was interrupted; exiting");
                        break;
                    }
                }
            }
        }, "LicenseCheckSend");
        licenseCheckSend.start();

        try {
            // Longer packets are cut to this size, which is enough for the pattern plus the
            // largest allowed name.
            byte[] bufferIn = new byte[bytePattern.length + 40]; // node has to be 40 bytes or less
            final DatagramPacket packetIn = new DatagramPacket(bufferIn, bufferIn.length);
            for (;;) {
                try {
                    // wait and see who shows up
                    log.finer("Waiting to receive packets...");
                    try {
                        // Each window starts empty, so the threshold counts only the nodes heard
                        // before the next silent gap of checkFrequency milliseconds.
                        conflicts.clear();
                        for (;;) {
                            synchronized (socket) {
                                socket.receive(packetIn);
                            }
                            // Packets shorter than the pattern, or whose leading bytes differ from
                            // it, belong to something else on the group and are skipped.
                            if (!((packetIn.getLength() >= bytePattern.length) &&
                                  byteArrayEquals(packetIn.getData(), packetIn.getOffset(), bytePattern.length, bytePattern, 0))) {
                                continue; // found different packet.
                            }

                            // This packet was created with offset 0, so the name runs from the end
                            // of the pattern to the end of the received data.
                            int nameOffset = packetIn.getOffset() + bytePattern.length;
                            int nameLength = packetIn.getLength() - nameOffset;

                            String whichNode = new String(packetIn.getData(), nameOffset, nameLength, "utf-8");
                            // Our own packets come back through the group carrying our name, so
                            // they are skipped.
                            if (whichNode.equals(nodeName)) {
                                log.finer("We're seeing ourselves, ignore");
                                continue; // seeing our own stuff
                            }
                            InetAddress conflictingAddress = packetIn.getAddress();

                            // The list of conflicts can change from loop to loop, so store each conflict by the internal
                            // packet name to ensure that all unique nodes are counted properly.
                            if (conflicts.put(whichNode, conflictingAddress) == null) {
                                log.fine("Found a conflict with " + whichNode +" " + conflictingAddress);
                            }
                            if (conflicts.size() >= conflictCountThreshold) {
                                List<LicenseConflictNode> result = new ArrayList<LicenseConflictNode>(conflicts.size());
                                for (Map.Entry<String, InetAddress> entry : conflicts.entrySet()) {
                                    result.add(new LicenseConflictNode(entry.getKey(), entry.getValue()));
                                }
                                log.warning("Found " + conflicts.size() + " other conflicting license keys in use, only " + conflictCountThreshold + " keys are allowed");
                                throw new LicenseConflictException(result);
                            } else {
                                log.fine("Found "+conflicts.size() + " conflicts; less than threshold of " + conflictCountThreshold);
                            }
                        }
                    } catch (SocketTimeoutException e) {
                        log.finer("No other nodes found");
                    }
                } catch (IOException e) {
                    // Other I/O errors are logged and retried after a pause of checkFrequency
                    // milliseconds; the next window clears the map again.
                    log.log(Level.WARNING, "Error while checking for license conflicts. Will ignore error and keep trying. " + e.toString(), e);
                    Thread.sleep(checkFrequency);
                }
                // This sleep, like the one after an error, lets an interrupt of this thread end
                // the loop through InterruptedException.
                Thread.sleep(1);
            }
        } catch (LicenseConflictException e) {
            log.log(Level.INFO, "LicenseConflict detected: " + e, e);
            throw e;
        } catch (InterruptedException e) {
            log.info("LicenseCheckReceive thread was interrupted; exiting");
        } finally {
            log.log(Level.INFO, "Will now interrupt licenseCheckSend thread");
            // The sender is stopped first; the group is then left under the monitor, and the
            // socket is closed even if leaving fails.
            licenseCheckSend.interrupt();
            synchronized (socket) {
                try {
                    socket.leaveGroup(groupAddress);
                } catch (IOException e) {
                    log.log(Level.WARNING, "Error when trying to leave multicast group: " + e, e);
                } finally {
                    socket.close();
                }
            }
        }
    }

    /**
     * Compares length bytes from each array, starting at the given offsets; the caller checks
     * beforehand that the packet is long enough.
     */
    private boolean byteArrayEquals(byte[] bytes1, int offset1, int length, byte[] bytes2, int offset2) {
        for (int n = 0; n < length; n++) {
            if (bytes1[offset1++] != bytes2[offset2++]) { return false; }
        }
        return true;
    }

    /**
     * Test harness that runs one check on a background thread with a 5000 ms interval, port 4345,
     * a threshold of 2 and a random node name, and logs the conflicting nodes once two other nodes
     * appear.
     */
    public static void main(String[] args) throws IOException {
        // static code for testing
        byte[] bytesToCheck = "HiThere".getBytes("utf-8");
        final LicenseConflictChecker conflictChecker = new LicenseConflictChecker(bytesToCheck, 5000, InetAddress.getByName("230.0.10.78"), 4345, 2, null);

        new Thread(new Runnable() {
                public void run() {
                    try {
                        conflictChecker.checkForConflicts();
                    } catch (LicenseConflictException e) {
                        String message = "Found "+e.getConflictingAddresses().size() +" conflicting nodes";
                        for (LicenseConflictNode node : e.getConflictingAddresses()) {
                            message += "\n" + node.toString();
                        }
                        log.info(message);
                    }
                }
            }, LicenseConflictChecker.class.getName()).start();
    }

}

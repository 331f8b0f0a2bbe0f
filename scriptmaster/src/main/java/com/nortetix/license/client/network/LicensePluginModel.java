package com.nortetix.license.client.network;

import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.license.client.License;
import com.nortetix.license.client.Registration;

import java.io.IOException;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;

/**
 * Runs the license check at startup and, when keepConnectionOpen is set, a daemon heartbeat thread
 * afterwards; a heartbeat rejection is stored and raised later by checkConnected.
 */
public class LicensePluginModel {
	private static final Logger log = Logger.getLogger(LicensePluginModel.class.getName());

	final LicenseParams params;
	private KeepAliveThread keepAliveThread;
	private volatile int heartbeat;
	private InvalidLicenseException heartAttack;
	private License license;
	private Set<Integer> offlineOrderIds;
	private String lastResponse;
	private final Object serverLock = new Object();
	private final Object heartbeatLock = new Object();
	private final String prefsNode;

	public LicensePluginModel(LicenseParams params, String prefsNode) {
		this.params = params;
		this.prefsNode = prefsNode;
	}

	/**
	 * First checks to see if the software is registered and is okay to run, possibly as a demo.
	 *
	 * Then, in a background thread, keeps checking to see if the software is legitimate.
	 *
	 * @return a sessionId or "demo".
	 * @throws InvalidLicenseException if the software fails the license check, especially if,
	 * after failure, the software should close.
	 */
	public String checkLicense() throws InvalidLicenseException {
		// Fails before any Registration work when demos are not allowed and no license key was
		// given.
		rejectNonDemo();

		Registration registration = new Registration(params.majorVersion, params.productCode, params.majorReleaseDate);
		registration.setCompanyName(params.registeredTo);
		registration.setLicenseKey(params.licenseKey);

		// Local check of the supplied key before any network communication.
		registration.checkLicense();

		// If we have a demo, or if the order is set to use offline licensing,
		// don't do any internet communication at all.
		if (registration.getLicense().getVariant() == 0) {
			// Variant 0 returns with no server contact, no heartbeat thread and no cached key;
			// close treats "demo" as nothing to disconnect.
			return "demo";
		}
		Number orderId = registration.getLicense().getOrderID();
		// Orders listed here get a random session id and no background thread, and the license
		// field is not set on this path.
		if (offlineOrderIds != null && orderId != null && offlineOrderIds.contains(orderId.intValue())) {
			log.log(Level.INFO, orderId + " is set to use offline verification");
			String sessionId = UUID.randomUUID().toString();
			return sessionId;
		}

		// Seems like a valid, non-demo license, so try to validate online immediately.
		// If that doesn't work, fall back to the cached offline method.
		String sessionId;
		// Only IOException falls back to the offline check; an InvalidLicenseException from the
		// server propagates, so a rejected key is never rescued by the cache.
		try {
			sessionId = checkLicenseOnServer();
		} catch (IOException e) {
			log.info("Could not access the server online; will do an offline check instead: " + e);
			sessionId = checkOffline();
		}

		// Now that the synchronous check is finished, start the background heartbeat thread.
		startBackgroundThread(sessionId);
		return sessionId;
	}

	private void rejectNonDemo() throws InvalidLicenseException {
		if (!params.allowDemo && (params.licenseKey == null || params.licenseKey.length() == 0)) {
			throw new InvalidLicenseException("You must supply a registeredTo name and licenseKey",
				params.licenseKey, params.registeredTo);
		}
	}

	/**
	 * Order matters: open the server session, cache the replacement key, then validate that cached
	 * key locally; if the local check fails, the new server session is closed before rethrowing.
	 */
	private String checkLicenseOnServer() throws IOException, InvalidLicenseException {
		OnlineModel onlineModel = new OnlineModel(params);
		String sessionId = onlineModel.createSessionOnServer();
		synchronized (serverLock) {
			lastResponse = onlineModel.getLastResponse();
		}
		// Set the heartbeat with what the server gives us; it might want us to wait more/less time between heartbeats.
		this.heartbeat = onlineModel.heartbeat;

		OfflineModel offlineModel = new OfflineModel(params, prefsNode);
		try {
			offlineModel.cacheLicense(onlineModel.licenseKey);
		} catch (BackingStoreException e) {
			// Failing to cache the license is not fatal; log it and carry on.
			log.log(Level.SEVERE, "Could not cache license key to disk", e);
		}

		// Do a final offline check *after* a successful online check.
		try {
			offlineModel.checkLicense();
			// Whatever the offline model says about the license will have to do.
			this.license = offlineModel.getLicense();
			return sessionId;
		} catch (InvalidLicenseException e) {
			// Send a disconnect message if we failed the offline check.
			onlineModel.sendServerDisconnect(sessionId);
			throw e;
		}
	}

	public String getLastResponse() {
		synchronized (serverLock) {
			return lastResponse;
		}
	}

	private String checkOffline() throws InvalidLicenseException {
		OfflineModel offlineModel = new OfflineModel(params, prefsNode);
		String sessionId = offlineModel.checkLicense();
		// Whatever the offline model says about the license will have to do.
		this.license = offlineModel.getLicense();

		// Also overwrite the heartbeat to be small enough that it's a reasonably short time before
		// the background thread tries to contact the server again.
		heartbeat = 5000; // 5 sec for a heartbeat when in offline mode.

		return sessionId;
	}

	private void startBackgroundThread(String sessionId) {
		if (params.keepConnectionOpen) {
			keepAliveThread = new KeepAliveThread(sessionId);
			keepAliveThread.start();
		}
	}

	/**
	 * The heartbeat thread is interrupted and joined first so it cannot send another heartbeat
	 * after the disconnect.
	 */
	public void close(String sessionId) {
		try {
			stopBackgroundThread();
		} finally {
			// Even with an error closing the background thread, contact the server to close our session.
			sendServerDisconnect(sessionId);
		}
	}

	private void sendServerDisconnect(String sessionId) {
		if (sessionId != null && !"demo".equals(sessionId)) {
			new OnlineModel(params).sendServerDisconnect(sessionId);
		}
	}

	private void stopBackgroundThread() {
		if (keepAliveThread != null && keepAliveThread.isAlive()) {
			// The thread spends its idle time in heartbeatLock.wait, so the interrupt wakes it
			// with InterruptedException and the loop exits.
			keepAliveThread.interrupt();
			try {
				keepAliveThread.join();
			} catch (InterruptedException e) {
				log.log(Level.WARNING, "Interrupted while waiting for background thread to close", e);
			}
		}
	}

	class KeepAliveThread extends Thread {
		private String sessionId;

		KeepAliveThread(String sessionId) {
			super("LicensePlugin KeepaliveThread " + sessionId);
			setDaemon(true);
			this.sessionId = sessionId;
		}

		@Override public void run() {
			log.info("Started hearbeat thread");
			// The lock is held for the whole loop and released only while waiting, so forceUpdate
			// can notify only during the wait, and is then woken by the notifyAll in finally after
			// the next server contact.
			synchronized (heartbeatLock) {
				while (true) {
					try {
						// Want to wait at least the first time and a specified amount of time after that.
						heartbeatLock.wait(heartbeat);
						log.fine("Sending keepalive request");

						OnlineModel model = new OnlineModel(params);
						model.doHeartbeat(sessionId);
						synchronized (serverLock) {
							lastResponse = model.getLastResponse();
						}
						heartbeat = model.heartbeat; // Get our new heartbeat setting from the server.
					} catch (IOException e) {
						// May be offline; just try again later.
						log.log(Level.FINE, "IOException while running heartbeat, will try again in " + heartbeat + "ms", e);
					} catch (InvalidLicenseException e) {
						// From now on checkConnected throws this exception on every call.
						setHeartAttack(e);
						// Break out of the loop when we realize that our license is no longer valid.
						break;
					} catch (InterruptedException e) {
						// Interrupted on shutdown? ignore.
						log.info("heartbeat thread was interrupted; exiting");
						break;
					} catch (Exception e) {
						log.log(Level.SEVERE, "Unexpected exception while sending heartbeat: " + String.valueOf(e)
								+ ", cancelling heartbeat thread", e);
						break;
					} finally {
						// Wake up other threads waiting on a forced update, and let them
						// give us a kick to contact the server as soon as possible.
						heartbeatLock.notifyAll();
					}
				}
			}
			log.info("Finished heartbeat thread");
		}
	}

	/**
	 * Synchronized on the model itself, independent of serverLock and heartbeatLock.
	 */
	private synchronized InvalidLicenseException getHeartAttack() {
		return heartAttack;
	}

	private synchronized void setHeartAttack(InvalidLicenseException heartAttack) {
		this.heartAttack = heartAttack;
	}

	public void checkConnected() throws InvalidLicenseException {
		if (getHeartAttack() != null) {
			throw getHeartAttack();
		}
	}

	public License getLicense() {
		return license;
	}

	/**
	 * With a live heartbeat thread this returns after the thread's next server contact, and a
	 * rejection is seen only through checkConnected; otherwise it runs the full online check on
	 * the calling thread, recaching the key.
	 */
	public void forceUpdate() throws IOException, InvalidLicenseException, InterruptedException {
		if (keepAliveThread != null && keepAliveThread.isAlive()) {
			synchronized (heartbeatLock) {
				// Notify that they should start contacting the server immediately.
				heartbeatLock.notifyAll();
				// Then, we wait until the background thread has finished contacting the server.
				heartbeatLock.wait();
			}
		} else {
			// This call will throw an exception if anything goes wrong.
			checkLicenseOnServer();
		}
	}

	/**
	 * Takes effect only if set before checkLicense; null disables the offline-order shortcut.
	 */
	public void setOfflineOrderIds(Set<Integer> offlineOrderIds) {
		this.offlineOrderIds = offlineOrderIds;
	}
}

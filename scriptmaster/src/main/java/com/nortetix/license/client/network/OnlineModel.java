/*
 * Talks to the license server over HTTP. Each session creation or heartbeat posts the
 * LicenseParams as XML-like text to the handshake action and reads the outcome from response
 * headers: LicenseSuccess or LicenseFailure, session and heartbeat. Creating a session also pulls
 * a replacementKey out of the body into licenseKey, which LicensePluginModel caches for offline
 * use. heartbeat, licenseKey and lastResponse are overwritten by each call, so callers read them
 * right after the call they made.
 */
package com.nortetix.license.client.network;

import com.nortetix.io.IOUtils;
import com.nortetix.license.client.InvalidLicenseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.Nullable;

public class OnlineModel {
	private static final Logger log = Logger.getLogger(OnlineModel.class.getName());

	private static final String ACTION_HANDSHAKE = "handshake";
	private static final String ACTION_DISCONNECT = "disconnect";

	private URL serverBaseUrl;
	/**
	 * Milliseconds; stays 60000 unless the server sends a heartbeat header, and LicensePluginModel
	 * uses it as the wait between keep-alive calls.
	 */
	int heartbeat = 60000;
	final LicenseParams params;
	public String licenseKey;
	private String lastResponse;

	public OnlineModel(LicenseParams params) {
		this.params = params;
		try {
			// The trailing slash makes createUrl resolve each action as a child, so handshake
			// becomes the handshake path under LicenseCheck/.
			this.serverBaseUrl = new URL("https://licensing.example/WSMRegister/LicenseCheck/");
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}

	public String createSessionOnServer()
			throws InvalidLicenseException, IOException {
		return _contactServer(null);
	}

	public void doHeartbeat(String sessionId) throws IOException, InvalidLicenseException {
		_contactServer(sessionId);
	}

	private String _contactServer(@Nullable String optionalSessionId) throws IOException, InvalidLicenseException {
		HttpURLConnection conn = createHandshakeConn(optionalSessionId);
		// The whole body is read before any header is inspected; for an HTTP error status
		// HttpURLConnection throws IOException here instead.
		lastResponse = getUrlContentsAndClose(conn);

		// No success header means either an unexpected response or an invalid license.
		if (conn.getHeaderField("LicenseSuccess") == null) {
			// handleLicenseFailure always throws, so nothing below runs for a failed check.
			handleLicenseFailure(lastResponse, conn.getHeaderField("LicenseFailure"));
		} else {
			log.fine("Registered successfully with license server at " + serverBaseUrl);
			if (optionalSessionId == null) {
				// They requested a new key from the server, so we've got to save it off. This codepath happens
				// when they create a session, not when they heartbeat off of it.
				String startTag = "<replacementKey>";
				String endTag = "</replacementKey>";
				int start = lastResponse.indexOf(startTag);
				// For a body holding <replacementKey>ABC</replacementKey> at index 0, start is 0,
				// from is 16, to is 19 and the key is ABC; a missing start tag gives from -1 and
				// is rejected below.
				int from = start == -1 ? -1 : start + startTag.length();
				int to = lastResponse.indexOf(endTag, from);
				if (from == -1 || to == -1) {
					throw new IOException("Communication with the licensing server; got an unexpected responses: " + lastResponse);
				}
				licenseKey = lastResponse.substring(from, to);
			}
		}

		// A session header is required on both paths, so a heartbeat without one also fails with
		// IOException.
		String sessionId = conn.getHeaderField("session");
		if (sessionId == null || sessionId.length() == 0) {
			throw new IOException("License check was successful, but not sessionId was provided by the server");
		}

		log.fine("Connected to license server with session ID " + sessionId);
		if (conn.getHeaderField("heartbeat") != null) {
			// A non-numeric heartbeat header makes parseInt throw an unchecked
			// NumberFormatException after the check has succeeded.
			heartbeat = Integer.parseInt(conn.getHeaderField("heartbeat"));
		}
		return sessionId;
	}

	public String getLastResponse() {
		return lastResponse;
	}

	private HttpURLConnection createHandshakeConn(String optionalSessionId) throws IOException {
		// A null release date, extraInfo or fmEnvironment becomes an empty element; the release
		// date is sent as epoch milliseconds.
		String postArgs =
				"<LicenseCheck>" +
				"<RegisteredTo>" + params.registeredTo + "</RegisteredTo>" +
				"<LicenseKey>" + params.licenseKey + "</LicenseKey>" +
				"<ProductCode>" + params.productCode + "</ProductCode>" +
				"<MajorVersion>" + params.majorVersion + "</MajorVersion>" +
				"<MajorReleaseDate>" + (params.majorReleaseDate == null ? "" : String.valueOf(params.majorReleaseDate.getTime())) + "</MajorReleaseDate>" +
				"<VersionString>" + params.versionString + "</VersionString>" +
				"<ExtraInfo>" + (params.extraInfo == null ? "" : params.extraInfo) + "</ExtraInfo>" +
				"<FmEnvironment>" + (params.fmEnvironment == null ? "" : params.fmEnvironment) + "</FmEnvironment>" +
				"</LicenseCheck>";

		URL connectUrl = createUrl(serverBaseUrl, ACTION_HANDSHAKE);
		log.fine("Connecting to server URL " + String.valueOf(connectUrl) + " to check license key");
		HttpURLConnection conn = (HttpURLConnection)connectUrl.openConnection();
		conn.setUseCaches(false);
		if (params.updateFromDatabaseOnEveryRequest) {
			conn.setRequestProperty("readFromDatabase", "1");
		}
		if (optionalSessionId != null) {
			// Heartbeats identify themselves by the session header and keep default timeouts;
			// session creation waits at most 5 s to connect and 5 s to read, so an unreachable
			// server surfaces as an IOException that LicensePluginModel answers with the offline
			// check.
			conn.setRequestProperty("session", optionalSessionId);
		} else {
			// Initial session creation: give up quickly if the server can't be reached.
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
		}
		log.fine("Sending initial license check: " + postArgs);

		conn.setDoOutput(true);
		OutputStream output = conn.getOutputStream(); // setDoOutput(true) *must* be before getOutputStream().
		// Closing the stream in finally completes the request body before the caller reads the
		// response.
		try {
			conn.getOutputStream().write(postArgs.getBytes("utf-8"));
			output.flush();
		} finally {
			output.close();
		}
		return conn;
	}

	// TODO localization
	private void handleLicenseFailure(String responseBody, String failureMessage)
	throws IOException, InvalidLicenseException {
		// Without a LicenseFailure header the reply is treated as a transport problem
		// (IOException); with one it is a rejected license, reported as INVALID - followed by the
		// server's text.
		if (failureMessage == null) {
			throw new IOException("Unknown response from License server. Make sure the registration server is running at " + serverBaseUrl + "\n" + responseBody);
		} else {
			throw new InvalidLicenseException("INVALID - " + failureMessage, params.licenseKey);
		}
	}

	void sendServerDisconnect(String sessionId) {
		try {
			URL disconnectUrl = createUrl(serverBaseUrl, ACTION_DISCONNECT);
			log.config("Closing connection to license server at " + String.valueOf(disconnectUrl));
			URLConnection conn = disconnectUrl.openConnection();
			conn.setConnectTimeout(1000); // Short timeouts; we may be offline.
			conn.setReadTimeout(100);
			conn.setDoInput(true);
			conn.setDoOutput(false);
			conn.setUseCaches(false);
			conn.setRequestProperty("session", sessionId);
			// Reading the response is what sends the request; the body is discarded and an
			// IOException is only logged.
			getUrlContentsAndClose(conn);
		} catch (IOException e) {
			// Let us know that we didn't disconnect gracefully; the license will still work next time.
			log.log(Level.WARNING, "Error occurred while disconnecting from LicenseServer: " + String.valueOf(e), e);
		}
	}

	private static URL createUrl(URL baseUrl, String action) {
		try {
			return new URL(baseUrl, action);
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}

	private static String getUrlContentsAndClose(URLConnection conn) throws IOException {
		InputStream stream = conn.getInputStream();
		try {
			return IOUtils.inputStreamAsString(stream);
		} finally {
			stream.close();
		}
	}
}

/*
 * Determines whether the remote repository is live, in maintenance, offline or refusing the login,
 * and mirrors the result to the tray icon. getConnectionStatus is the entry point: it may return a
 * cached maintenance result, otherwise getStatus either opens the settings form when LoginStatus
 * flags a failed login or opens a session via createSession and reads the server-status extension
 * in readRepositoryStatus. displayMessageToUser then notifies on status changes and records
 * lastStatus, which both the cache check and the next change check depend on.
 */
package de.gartevan.calvasync.util;

import de.gartevan.calvasync.config.ConnectionSettings;
import de.gartevan.calvasync.config.Endpoint;
import de.gartevan.calvasync.config.ProxyAuthenticationCredentials;
import de.gartevan.calvasync.config.SettingsCallbackImpl;
import de.gartevan.calvasync.config.SettingsModel;
import de.gartevan.calvasync.labels.Labels;
import de.gartevan.calvasync.ui.icon.TrayHandler;
import de.gartevan.calvasync.ui.view.SettingsFormView;
import de.gartevan.calvasync.util.exceptions.IAMLoginFailedException;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.api.SessionFactory;
import org.apache.chemistry.opencmis.client.runtime.SessionFactoryImpl;
import org.apache.chemistry.opencmis.commons.data.ExtensionFeature;
import org.apache.chemistry.opencmis.commons.data.RepositoryInfo;
import org.apache.chemistry.opencmis.commons.exceptions.CmisConnectionException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisPermissionDeniedException;
import org.apache.log4j.Logger;

@Singleton
public class ConnectionTester {

	private static final Logger log = Logger.getLogger(ConnectionTester.class);
	/**
	 * Codes read from the server-status extension; any other code counts as offline.
	 */
	private static final int STATUS_CODE_LIVE = 3;
	private static final int STATUS_CODE_MAINTENANCE = 2;
	/**
	 * How long a maintenance result is reused before the server is asked again.
	 */
	private static final long THRESHOLD = TimeUnit.SECONDS.toMillis(20);
	private final SettingsModel settingsModel;
	/**
	 * Starts null, so the first MAINTENANCE or FAILED result always produces a tray message.
	 */
	private ConnectionStatus lastStatus;
	private long lastStatusCheck = System.currentTimeMillis();
	private final TrayHandler trayHandler;
	private final CMISConnection cmisConnection;

	@Inject
	public ConnectionTester(SettingsModel settingsModel, TrayHandler trayHandler, CMISConnection cmisConnection) {
		this.settingsModel = settingsModel;
		this.trayHandler = trayHandler;
		this.cmisConnection = cmisConnection;
	}

	/**
	 * Synchronized because lastStatus and lastStatusCheck are read and written here and in
	 * displayMessageToUser. Only MAINTENANCE is cached: with maintenance found at t=0, a call at
	 * t=15s returns it without contacting the server or touching the tray, while a call at t=25s
	 * checks again. LIVE, OFFLINE and FAILED are rechecked on every call.
	 */
	public synchronized ConnectionStatus getConnectionStatus() {
		final long now = System.currentTimeMillis();

		if (lastStatus == ConnectionStatus.MAINTENANCE && (now - lastStatusCheck) < THRESHOLD) {
			return lastStatus;
		}

		// Set before the check runs, so the 20-second window counts from the start of the check.
		lastStatusCheck = now;
		final ConnectionStatus newStatus = this.getStatus();

		this.displayMessageToUser(newStatus);
		return newStatus;
	}

	/**
	 * With a login failure flagged, the server is not contacted. Connection and permission errors
	 * map to OFFLINE and an IAM login failure to FAILED; any other exception propagates to
	 * getConnectionStatus.
	 */
	private ConnectionStatus getStatus() {
		ConnectionStatus status = ConnectionStatus.LIVE;
		// if LoginStatus Failed -> open Window
		if (LoginStatus.isLoginFailed()) {

			// set Window run on JavaFx Thread
			Platform.runLater(() -> {
				final SettingsCallbackImpl callback = new SettingsCallbackImpl();
				SettingsFormView.showSettingsForm(callback, false);
			});
			// FAILED is returned at once while the form is only queued for the JavaFX thread, so
			// the caller never waits for the user.
			status = ConnectionStatus.FAILED;
		} else {
			// if LoginStatus normal run login process
			try {
				final Session session = createSession();
				final RepositoryInfo repositoryInfo = session.getRepositoryInfo();
				status = readRepositoryStatus(repositoryInfo);

			} catch (CmisConnectionException | CmisPermissionDeniedException e) {
				log.warn("CMIS Connection problems." + e);
				status = ConnectionStatus.OFFLINE;
			} catch (IAMLoginFailedException e) {
				log.warn("Cannot log in." + e);
				status = ConnectionStatus.FAILED;
			}
		}
		return status;
	}

	/**
	 * Scans every extension feature for the server-status one. Code 2 gives MAINTENANCE, code 3
	 * keeps scanning, any other number gives OFFLINE; with no such feature the result is LIVE. A
	 * missing or non-numeric "status" value makes parseInt throw NumberFormatException, which
	 * neither this method nor getStatus catches.
	 */
	private ConnectionStatus readRepositoryStatus(RepositoryInfo repositoryInfo) {

		final List<ExtensionFeature> extensions = repositoryInfo.getExtensionFeatures();

		for (final ExtensionFeature extension : extensions) {
			if ("doubleslash:server.status".equals(extension.getId())) {
				final Map<String, String> data = extension.getFeatureData();

				final String cmisStatus = data.get("status");
				final int statusCode = Integer.parseInt(cmisStatus);

				if (statusCode == ConnectionTester.STATUS_CODE_MAINTENANCE) {
					return ConnectionStatus.MAINTENANCE;
				} else if (statusCode != ConnectionTester.STATUS_CODE_LIVE) {
					return ConnectionStatus.OFFLINE;
				}
			}
		}

		return ConnectionStatus.LIVE;

	}

	/**
	 * Reads endpoint and proxy credentials from the current settings on each call, so changed
	 * settings apply to the next check. A null Azure flag counts as false.
	 */
	protected Session createSession() throws IAMLoginFailedException {
		final ConnectionSettings connectionSettings = settingsModel.getConnectionSettings();

		final Endpoint endpoint = connectionSettings.getRemoteEndpoint();
		final ProxyAuthenticationCredentials authenticationCredentials = connectionSettings.getProxySettings()
				.getAuthenticationCredentials();

		return cmisConnection.getSession(endpoint.getUser(), endpoint.getPassword(), endpoint.getDirectory(),
				endpoint.getRepository(), true, authenticationCredentials.getUser(),
				authenticationCredentials.getPassword(), Boolean.TRUE.equals(endpoint.getUseAzure()),
				endpoint.getAuthority(), endpoint.getClientId());
	}

	protected SessionFactory getSessionFactory() {
		return SessionFactoryImpl.newInstance();
	}

	/**
	 * Tray messages appear only on a change into MAINTENANCE or into FAILED: LIVE, FAILED, FAILED
	 * shows one message. The tray status itself is updated on every call.
	 */
	private void displayMessageToUser(final ConnectionStatus newStatus) {
		if (lastStatus != ConnectionStatus.MAINTENANCE && newStatus == ConnectionStatus.MAINTENANCE) {
			trayHandler.showInfo(Labels.getLabel("maintenanceclient.maintenance.active.title"),
					Labels.getLabel("maintenanceclient.maintenance.active.message"));
		} else if (lastStatus != ConnectionStatus.FAILED && newStatus == ConnectionStatus.FAILED) {
			// show the login failed message only once per change of status
			trayHandler.showInfo(Labels.getLabel("maintenanceclient.connection.failed.title"),
					Labels.getLabel("maintenanceclient.connection.failed.message"));
		}
		lastStatus = newStatus;
		trayHandler.setConnectionStatus(newStatus);
	}

	/**
	 * Runs a full status check with all its side effects, including tray updates.
	 */
	public boolean isLive() {
		return getConnectionStatus() == ConnectionStatus.LIVE;
	}

}

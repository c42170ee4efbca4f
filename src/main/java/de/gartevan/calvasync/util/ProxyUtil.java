/*
 * Applies proxy settings JVM-wide: installProxySettings chooses detected system proxies, an
 * explicit proxy URL or a direct connection, writes the http and https proxy host and port system
 * properties, and installs or removes a default Authenticator for proxy credentials. Every path
 * ends in useProxy(Proxy), the only place those properties are set or cleared, and the result
 * affects every later connection of the process.
 */
package de.gartevan.calvasync.util;

import com.github.markusbernhardt.proxy.ProxySearch;

import de.gartevan.calvasync.config.ConnectionSettings;
import de.gartevan.calvasync.config.ProxyAuthenticationCredentials;
import de.gartevan.calvasync.config.ProxySettings;

import java.io.IOException;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ProxyUtil {
	private final static Logger log = Logger.getLogger(ProxyUtil.class);

	public static final String PROP_HTTP_HOST = "http.proxyHost";
	public static final String PROP_HTTPS_HOST = "https.proxyHost";
	public static final String PROP_HTTP_PORT = "http.proxyPort";
	public static final String PROP_HTTPS_PORT = "https.proxyPort";
	public static final String PROP_HTTP_TUNNELING_DISABLESCHEMES =
			"jdk.http.auth.tunneling.disabledSchemes";
	public static final String PROP_HTTP_PROXYING_DISABLESCHEMES =
			"jdk.http.auth.proxying.disabledSchemes";

	private ProxyUtil() {
		// avoid creating instance of this class
	}

	public static void installProxySettings(final ConnectionSettings connectionSettings) {
		final ProxySettings proxySettings = connectionSettings.getProxySettings();
		// The remote directory URL is the address used to ask a detected proxy selector which
		// proxy applies.
		installProxySettings(proxySettings, connectionSettings.getRemoteEndpoint().getDirectory());
	}

	public static void installProxySettings(final ProxySettings proxySettings,
			final String endpoint) {
		if (proxySettings.isUseProxy()) {
			if (proxySettings.isAutodetect()) {
				useSystemProxy(endpoint);
			}
			else {
				useProxy(proxySettings.getUrl());
			}
			// Credentials are applied after the proxy however it was chosen; a blank user removes
			// authentication.
			setProxyAuthentication(proxySettings.getAuthenticationCredentials());
		}
		else {
			clearProxySettings();
		}
	}

	public static void clearProxySettings() {
		useProxy(Proxy.NO_PROXY);
		setProxyAuthentication(null);
	}

	/**
	 * The detected selector, or one that always answers NO_PROXY when detection finds none,
	 * becomes the JVM default before the endpoint's proxy is read from it.
	 */
	private static void useSystemProxy(final String endpoint) {
		final ProxySearch proxySearch = ProxySearch.getDefaultProxySearch();
		ProxySelector proxySelector = proxySearch.getProxySelector();

		if (proxySelector == null) {
			proxySelector = getNoProxySelector();
		}

		ProxySelector.setDefault(proxySelector);
		useProxyFromDefaultProxySelector(endpoint);
	}

	private static ProxySelector getNoProxySelector() {
		return new ProxySelector() {

			@Override
			public List<Proxy> select(final URI uri) {
				final List<Proxy> list = new ArrayList<>();
				list.add(Proxy.NO_PROXY);
				return list;
			}

			@Override
			public void connectFailed(final URI uri, final SocketAddress sa, final IOException ioe) {
				log.info("connect uri " + uri.getHost() + " failed", ioe);
			}
		};
	}

	/**
	 * Takes the first HTTP proxy the default selector lists for the endpoint; other entries are
	 * skipped, and with no HTTP entry a direct connection is installed. URI.create throws
	 * IllegalArgumentException for an invalid endpoint.
	 */
	protected static void useProxyFromDefaultProxySelector(final String endpoint) {
		final ProxySelector proxySelector = ProxySelector.getDefault();
		final URI uri = URI.create(endpoint);
		final List<Proxy> proxyList = proxySelector.select(uri);
		Proxy proxy = null;
		for (final Proxy p : proxyList) {
			if (Proxy.Type.HTTP == p.type()) {
				proxy = p;
				break;
			}
		}
		if (proxy == null) {
			proxy = Proxy.NO_PROXY;
		}
		useProxy(proxy);
	}

	protected static void useProxy(final String proxyUrl) {
		Proxy proxy;
		try {
			final URL url = new URL(proxyUrl);
			// fall back to the protocol's default port if the url has none
			final int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
			final InetSocketAddress sa = new InetSocketAddress(url.getHost(), port);
			proxy = new Proxy(Proxy.Type.HTTP, sa);
		}
		catch (final MalformedURLException e) {
			log.info(
					"Given proxy url " + proxyUrl + " is invalid. Direct connection will be installed.");
			proxy = Proxy.NO_PROXY;
		}
		useProxy(proxy);
	}

	private static void useProxy(final Proxy proxy) {
		// The same host and port go to both http and https properties, since only one proxy is
		// configured.
		if (proxy != null && Proxy.Type.HTTP == proxy.type()) {
			final InetSocketAddress sa = (InetSocketAddress) proxy.address();
			final String host = sa.getHostName();
			final String port = String.valueOf(sa.getPort());
			log.info(
					"Installing proxy with host=" + host + " and port=" + port + " to be used for all connections");
			// An empty list disables no authentication scheme, so Basic can be used with the proxy
			// for HTTPS tunnelling as well as plain HTTP.
			System.setProperty(PROP_HTTP_TUNNELING_DISABLESCHEMES, "");
			System.setProperty(PROP_HTTP_PROXYING_DISABLESCHEMES, "");
			System.setProperty(PROP_HTTP_HOST, host);
			System.setProperty(PROP_HTTPS_HOST, host);
			System.setProperty(PROP_HTTP_PORT, port);
			System.setProperty(PROP_HTTPS_PORT, port);
		}
		else {
			log.info("Installing direct connection to be used for all connections");
			System.clearProperty(PROP_HTTP_HOST);
			System.clearProperty(PROP_HTTPS_HOST);
			System.clearProperty(PROP_HTTP_PORT);
			System.clearProperty(PROP_HTTPS_PORT);
		}

		dumpSystemProperties();
	}

	/**
	 * Logs every system property at debug level after each change.
	 */
	private static void dumpSystemProperties() {
		final Properties props = System.getProperties();
		props.forEach(
				(key, value) -> log.debug("System property '%s' -> '%s'".formatted(key, value)));
	}

	private static void setProxyAuthentication(
			final ProxyAuthenticationCredentials proxyAuthCred) {
		if (proxyAuthCred != null && StringUtils.isNotBlank(proxyAuthCred.getUser())) {
			log.info("Set defined proxy authentication with user=" + proxyAuthCred.getUser()
					+ " and corresponding password to be used");
			Authenticator.setDefault(getProxyAuthenticator(proxyAuthCred));
		}
		else {
			log.info("Set no proxy authentication to be used");
			Authenticator.setDefault(null);
		}
	}

	private static Authenticator getProxyAuthenticator(
			final ProxyAuthenticationCredentials proxyAuthCred) {
		return new Authenticator() {

			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				// Answers only proxy requests whose host and port equal the current proxy
				// properties for the request's protocol, so origin servers and other proxies get
				// no credentials. An https request to proxy host h on port 3128 matches when
				// https.proxyHost is h and https.proxyPort is 3128; with no port property, 80 is
				// assumed. Any other request gets null.
				if (getRequestorType() == RequestorType.PROXY) {
					final String protocol = getRequestingProtocol().toLowerCase();
					final String host = System.getProperty(protocol + ".proxyHost", "");
					final String port = System.getProperty(protocol + ".proxyPort", "80");

					if (getRequestingHost().equalsIgnoreCase(host)
							&& (Integer.parseInt(port) == getRequestingPort())) {
						return new PasswordAuthentication(proxyAuthCred.getUser(),
								proxyAuthCred.getPassword().toCharArray());
					}
				}
				return null;
			}

		};
	}
}

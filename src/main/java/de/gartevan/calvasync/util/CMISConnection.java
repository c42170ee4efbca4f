package de.gartevan.calvasync.util;

import com.microsoft.aad.msal4j.IAuthenticationResult;

import de.gartevan.calvasync.util.exceptions.IAMLoginFailedException;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Singleton;

import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.runtime.SessionFactoryImpl;
import org.apache.chemistry.opencmis.commons.SessionParameter;
import org.apache.chemistry.opencmis.commons.enums.BindingType;
import org.apache.chemistry.opencmis.commons.exceptions.CmisPermissionDeniedException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisUnauthorizedException;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Opens CMIS sessions (browser binding) for the remote server. The last session is kept and
 * handed out again for the same parameters unless a fresh one is asked for. Sessions read objects
 * without OpenCMIS's object cache, so changes on the server are seen at once.
 */
@Singleton
public class CMISConnection {

    private static final Logger log = Logger.getLogger(CMISConnection.class);

    /**
     * 30000 ms, which is 30 seconds.
     */
    private static final String CONNECT_TIMEOUT = "30000";

    private static final String OAUTH_PROVIDER = "org.apache.chemistry.opencmis.client.bindings.spi.OAuthAuthenticationProvider";

    private final Version version = new Version();

    private Session cachedSession;

    private Map<String, String> cachedParameters;

    /**
     * Returns a session for the given server. A rejected login marks the login as failed and
     * throws.
     *
     * @param fresh
     *            true to open a new session instead of reusing the last one
     * @throws IAMLoginFailedException
     *             if the server or the Azure login rejects the credentials
     */
    public synchronized Session getSession(final String user, final String password, final String url,
            final String repositoryId, final boolean fresh, final String proxyUser, final String proxyPassword,
            final boolean useAzure, final String authority, final String clientId) throws IAMLoginFailedException {
        final Map<String, String> parameter = createParameters(user, password, url, repositoryId, proxyUser,
                proxyPassword);
        if (!fresh && cachedSession != null && parameter.equals(cachedParameters) && !useAzure) {
            return cachedSession;
        }
        if (useAzure) {
            addBearerToken(parameter, authority, clientId);
        }
        try {
            final Session session = SessionFactoryImpl.newInstance().createSession(parameter);
            session.getDefaultContext().setCacheEnabled(false);
            cachedSession = session;
            cachedParameters = createParameters(user, password, url, repositoryId, proxyUser, proxyPassword);
            return session;
        } catch (final CmisUnauthorizedException | CmisPermissionDeniedException e) {
            log.warn("Login to " + url + " was rejected for user " + user, e);
            LoginStatus.setLoginFailed();
            throw new IAMLoginFailedException("Login rejected by the CMIS server.", e);
        }
    }

    /**
     * Opens a new session, for example for the folder browser. useAzure may be null, which counts
     * as false.
     */
    public Session createNewSession(final String user, final String password, final String url,
            final String repositoryId, final String proxyUser, final String proxyPassword, final Boolean useAzure,
            final String authority, final String clientId) throws IAMLoginFailedException {
        return getSession(user, password, url, repositoryId, true, proxyUser, proxyPassword,
                Boolean.TRUE.equals(useAzure), authority, clientId);
    }

    private Map<String, String> createParameters(final String user, final String password, final String url,
            final String repositoryId, final String proxyUser, final String proxyPassword) {
        final Map<String, String> parameter = new HashMap<>();

        // user credentials
        parameter.put(SessionParameter.USER, user);
        parameter.put(SessionParameter.PASSWORD, password);

        // connection settings
        parameter.put(SessionParameter.BROWSER_URL, url);
        parameter.put(SessionParameter.BINDING_TYPE, BindingType.BROWSER.value());
        parameter.put(SessionParameter.REPOSITORY_ID, repositoryId);
        parameter.put(SessionParameter.CONNECT_TIMEOUT, CONNECT_TIMEOUT);
        parameter.put(SessionParameter.USER_AGENT, version.getUserAgent());

        // Proxy credentials are set only when both user and password are non-empty.
        if (StringUtils.isNotEmpty(proxyUser) && StringUtils.isNotEmpty(proxyPassword)) {
            parameter.put(SessionParameter.PROXY_USER, proxyUser);
            parameter.put(SessionParameter.PROXY_PASSWORD, proxyPassword);
        }
        return parameter;
    }

    /**
     * Replaces user and password by the bearer token of the Azure login and its expiry.
     */
    private void addBearerToken(final Map<String, String> parameter, final String authority, final String clientId)
            throws IAMLoginFailedException {
        final IAuthenticationResult token;
        try {
            token = new AzureLogin().loginWithAzure(authority, clientId);
        } catch (final MalformedURLException e) {
            LoginStatus.setLoginFailed();
            throw new IAMLoginFailedException("Azure login failed.", e);
        }
        parameter.remove(SessionParameter.USER);
        parameter.remove(SessionParameter.PASSWORD);
        parameter.put(SessionParameter.AUTHENTICATION_PROVIDER_CLASS, OAUTH_PROVIDER);
        parameter.put(SessionParameter.OAUTH_ACCESS_TOKEN, token.accessToken());
        parameter.put(SessionParameter.OAUTH_EXPIRATION_TIMESTAMP, String.valueOf(token.expiresOnDate().getTime()));
    }
}

package de.gartevan.calvasync.util;

import com.microsoft.aad.msal4j.IAccount;
import com.microsoft.aad.msal4j.IAuthenticationResult;
import com.microsoft.aad.msal4j.InteractiveRequestParameters;
import com.microsoft.aad.msal4j.PublicClientApplication;
import com.microsoft.aad.msal4j.SilentParameters;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.CompletionException;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Azure login for the remote server: reads the server's Azure settings and logs the user in with
 * Microsoft's sign-in service (msal4j), keeping the tokens in {@link TokenCache}.
 */
public class AzureLogin {

    private static final Logger log = Logger.getLogger(AzureLogin.class);

    /**
     * Path on the server of the JSON with "loginAzureEnabled", "authority" and "clientId".
     */
    static final String AZURE_SETTINGS_PATH = "/calvasync/azure-login.json";

    private static final String CMIS_BROWSER_SUFFIX = "/cmis/browser";

    private static final int TIMEOUT_MS = 10000;

    /**
     * Redirect for the interactive login; msal4j listens on a free local port for it.
     */
    private static final URI REDIRECT_URI = URI.create("http://localhost");

    /**
     * Reads the Azure login settings of the server the user typed ("host", "https://host" or the
     * full CMIS URL). Returns an empty object when they cannot be read.
     */
    public JSONObject azureData(final String serverUrlAsTyped) throws URISyntaxException, MalformedURLException {
        String server = serverUrlAsTyped.trim();
        if (!server.contains("://")) {
            server = "https://" + server;
        }
        if (server.endsWith(CMIS_BROWSER_SUFFIX)) {
            server = server.substring(0, server.length() - CMIS_BROWSER_SUFFIX.length());
        }
        final URI uri = new URI(server);
        final URI settingsUri = new URI(uri.getScheme(), uri.getAuthority(), AZURE_SETTINGS_PATH, null, null);

        try {
            final HttpURLConnection connection = (HttpURLConnection) settingsUri.toURL().openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            try (InputStream in = connection.getInputStream()) {
                return new JSONObject(IOUtils.toString(in, StandardCharsets.UTF_8));
            } finally {
                connection.disconnect();
            }
        } catch (final IOException | JSONException e) {
            log.warn("Azure login settings could not be read from " + settingsUri, e);
            return new JSONObject();
        }
    }

    /**
     * Returns a token for the given authority and client id: from the token cache when it holds a
     * usable one, otherwise through an interactive login in the system browser. Blocks until done.
     *
     * @throws MalformedURLException
     *             if the authority is no valid URL, or the login failed
     */
    public IAuthenticationResult loginWithAzure(final String authority, final String clientId)
            throws MalformedURLException {
        final PublicClientApplication pca = PublicClientApplication.builder(clientId).authority(authority)
                .setTokenCacheAccessAspect(new TokenCache("")).build();
        final Set<String> scopes = Collections.singleton(clientId + "/.default");

        try {
            final Set<IAccount> accounts = pca.getAccounts().join();
            if (!accounts.isEmpty()) {
                try {
                    return pca.acquireTokenSilently(SilentParameters.builder(scopes, accounts.iterator().next()).build())
                            .join();
                } catch (final CompletionException e) {
                    log.info("No cached Azure token, logging in interactively.", e);
                }
            }
            return pca.acquireToken(InteractiveRequestParameters.builder(REDIRECT_URI).scopes(scopes).build()).join();
        } catch (final CompletionException e) {
            final MalformedURLException failure = new MalformedURLException("Azure login failed: " + e.getMessage());
            failure.initCause(e);
            throw failure;
        }
    }
}

/*
 * Builds an MSAL public client application with a fixed client id and authority on each call; a
 * malformed authority URL is rethrown unchecked as RuntimeException.
 */
package de.gartevan.calvasync.util;

import com.microsoft.aad.msal4j.PublicClientApplication;

import java.net.MalformedURLException;

public class MsalClientProvider {

	public static PublicClientApplication getMsalClientProvider() {
		PublicClientApplication pca;
		final String clientId = "YOUR_CLIENT_ID";
		final String authority = "https://login.microsoftonline.com/YOUR_TENANT_ID";

		try {
			pca = PublicClientApplication.builder(clientId)
					.authority(authority)
					.build();
		}
		catch (final MalformedURLException e) {
			throw new RuntimeException(e);
		}
		return pca;
	}
}

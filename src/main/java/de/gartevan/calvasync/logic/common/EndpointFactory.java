/*
 * Builds endpoints in a fixed order: a subclass supplies a bare instance through create(), then
 * createInstance gives it the endpoint settings and proxy credentials before returning it.
 */
package de.gartevan.calvasync.logic.common;

import de.gartevan.calvasync.config.Endpoint;
import de.gartevan.calvasync.config.ProxyAuthenticationCredentials;

public abstract class EndpointFactory {

	public EndpointInterface createInstance(final Endpoint endpoint, final ProxyAuthenticationCredentials proxyAuthCred) {
		final EndpointInterface ep = create();
		ep.setEndpoint(endpoint);
		ep.setProxyAuthenticationCredentials(proxyAuthCred);
		return ep;
	}

	protected abstract EndpointInterface create();

}

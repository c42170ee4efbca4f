package de.gartevan.calvasync.logic.endpoints.cmis;

import de.gartevan.calvasync.di.DependencyInjector;
import de.gartevan.calvasync.logic.common.EndpointFactory;
import de.gartevan.calvasync.logic.common.EndpointInterface;
import de.gartevan.calvasync.util.CMISConnection;

/**
 * Creates the remote endpoint named by the settings' remote endpoint type.
 */
public class CMISEndpointFactory extends EndpointFactory {

	@Override
	protected EndpointInterface create() {
		// A new endpoint on every call: createInstance sets endpoint and credentials on it.
		return new CMISEndpoint(DependencyInjector.getInstance(CMISConnection.class),
				DependencyInjector.getInstance(CMISDocumentHandler.class));
	}
}

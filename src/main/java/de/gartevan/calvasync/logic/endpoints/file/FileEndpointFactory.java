/*
 * Builds a FileEndpoint whose LocalFileHandler shares its LocalFolderHandler, so parent folders
 * created during writes use the same folder handler as the endpoint.
 */
package de.gartevan.calvasync.logic.endpoints.file;

import de.gartevan.calvasync.logic.common.EndpointFactory;
import de.gartevan.calvasync.logic.common.EndpointInterface;

public class FileEndpointFactory extends EndpointFactory {

	 @Override
	 protected EndpointInterface create() {
		 LocalFolderHandler localFolderHandler = new LocalFolderHandler();
		 LocalFileHandler localFileHandler = new LocalFileHandler(localFolderHandler);
		 return new FileEndpoint(localFolderHandler, localFileHandler);
	 }
}

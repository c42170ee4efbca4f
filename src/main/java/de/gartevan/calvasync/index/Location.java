/*
 * Names where an action takes place, maps an endpoint to REMOTE or LOCAL, and shows localized
 * labels.
 */
package de.gartevan.calvasync.index;

import de.gartevan.calvasync.labels.Labels;
import de.gartevan.calvasync.logic.common.EndpointInterface;

public enum Location {
  LOCAL,
  REMOTE,
  DOWNLOAD,
  UPLOAD;

  // TODO: Better implementation?
  public static Location byEndpoint(EndpointInterface endpoint) {
    // Returns REMOTE only when the endpoint's class name contains CMIS, and LOCAL otherwise.
    return (endpoint.getClass().getName().contains("CMIS")) ? REMOTE : LOCAL;
  }

  @Override
  public String toString() {
    return Labels.getLabel("location.displaytext." + name().toLowerCase());
  }
}

package de.gartevan.calvasync.util;

/**
 * Status of the connection to the remote server.
 */
public enum ConnectionStatus {
    LIVE, MAINTENANCE, OFFLINE, FAILED
}

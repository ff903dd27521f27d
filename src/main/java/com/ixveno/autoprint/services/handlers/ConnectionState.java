package com.ixveno.autoprint.services.handlers;

/**
 * Authentication/connection state of the websocket link.
 */
public enum ConnectionState {

    /** Logged in and the websocket is connected. */
    CONNECTED,

    /** The websocket is down for a transient reason and reconnecting. */
    RECONNECTING_TRANSIENT,

    /** Reconnecting requires the user to authenticate again. */
    RECONNECTING_AUTH_REQUIRED
}

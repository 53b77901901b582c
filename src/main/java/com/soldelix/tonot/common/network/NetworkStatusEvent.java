package com.soldelix.tonot.common.network;

/**
 * Posted on the EventBus when the network state or the network settings change.
 */
public class NetworkStatusEvent {
    private final boolean connected;

    public NetworkStatusEvent(boolean connected) {
        this.connected = connected;
    }

    public boolean isConnected() {
        return connected;
    }
}

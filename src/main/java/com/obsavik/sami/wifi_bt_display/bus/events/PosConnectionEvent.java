/*
 * An immutable bus event reporting whether the connection is now up or down.
 */
package com.obsavik.sami.wifi_bt_display.bus.events;

public class PosConnectionEvent {

    private final boolean connected;

    public PosConnectionEvent(boolean connected) {
        this.connected = connected;
    }

    public boolean isConnected() {
        return connected;
    }
}

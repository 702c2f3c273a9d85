/*
 * Assembles one message from chunks: append until isComplete, then build, then read bytes past the
 * end from getRemainder.
 */
package com.obsavik.sami.wifi_bt_display.connection.bluetooth.databuilder;

import java.io.IOException;

public interface DataBuilder<T> {
    void append(byte[] data) throws IOException;

    T build() throws IOException;

    boolean isComplete();

    byte[] getRemainder();
}

/*
 * Copies whatever an input stream reports as available into a new array, returning null rather
 * than an empty array when nothing is left.
 */
package com.obsavik.sami.wifi_bt_display.connection.bluetooth.databuilder;

import java.io.IOException;
import java.io.InputStream;

public class DataUtils {
    public static byte[] readAvailable(InputStream inputStream) throws IOException {
        int avail = inputStream.available();
        if (avail > 0) {
            byte[] data = new byte[avail];
            inputStream.read(data);
            return data;
        }
        return null;
    }
}

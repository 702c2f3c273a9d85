/*
 * Client side: opens an RFCOMM socket to the given remote device's service record for the UUID and
 * blocks in connect(); deviceName is not used here.
 */
package com.obsavik.sami.wifi_bt_display.connection.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.obsavik.sami.wifi_bt_display.connection.protocol.MessageCodec;
import com.obsavik.sami.wifi_bt_display.connection.protocol.MessageData;

import java.io.IOException;
import java.util.UUID;

public class RxBluetoothClientSocket extends RxBluetoothBaseSocket {

    private final BluetoothDevice device;

    public RxBluetoothClientSocket(BluetoothDevice device, MessageCodec<MessageData> codec) {
        super(codec);
        this.device = device;
    }

    @Override
    protected BluetoothSocket createSocket(String deviceName, UUID deviceUUID) throws IOException {
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(deviceUUID);
        try {
            socket.connect();
        } catch (IOException ex) {
            // The unconnected socket is closed before rethrowing, so connect's error path leaves
            // nothing open.
            socket.close();
            throw ex;
        }
        return socket;
    }
}

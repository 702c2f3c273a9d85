/*
 * Server side: registers an RFCOMM service record under deviceName and the UUID on the default
 * adapter, blocks until one peer connects, and returns that socket.
 */
package com.obsavik.sami.wifi_bt_display.connection.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import com.obsavik.sami.wifi_bt_display.connection.protocol.MessageCodec;
import com.obsavik.sami.wifi_bt_display.connection.protocol.MessageData;

import java.io.IOException;
import java.util.UUID;

public class RxBluetoothServerSocket extends RxBluetoothBaseSocket {

    public RxBluetoothServerSocket(MessageCodec<MessageData> codec) {
        super(codec);
    }

    @Override
    protected BluetoothSocket createSocket(String deviceName, UUID deviceUUID) throws IOException {

        BluetoothServerSocket serverSocket = BluetoothAdapter.getDefaultAdapter()
                .listenUsingRfcommWithServiceRecord(deviceName, deviceUUID);
        try {
            return serverSocket.accept(); // blocking call
        } finally {
            // The listening socket is closed after accept returns or fails, so each connect()
            // accepts one peer; the accepted socket stays open.
            serverSocket.close();
        }
    }
}

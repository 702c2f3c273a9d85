/*
 * Holds one decoded message: its type, its id, and a packet whose first senderLength bytes are the
 * sender name and whose remaining bytes are the body.
 */
package com.obsavik.sami.wifi_bt_display.connection.protocol;

import java.util.Arrays;

public class MessageData {
    private final int type;
    private final int id;
    private final int senderLength;

    /**
     * Body length can be calculated from packet.
     * {@code packet.length - sender length}
     */
    private final byte[] packet;

    public MessageData(int type, int id, int senderLength, byte[] packet) {
        this.type = type;
        this.id = id;
        this.senderLength = senderLength;
        this.packet = packet;
    }

    public int getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public String getBody() {
        // getBody copies the bytes after the sender and decodes them with the platform default
        // charset. For example, with senderLength 3 and a 10-byte packet, bytes 3 through 9 become
        // the body.
        byte[] body = Arrays.copyOfRange(packet, senderLength, packet.length);
        return new String(body);
    }
}

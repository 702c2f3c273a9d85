package com.obsavik.sami.wifi_bt_display.connection.protocol;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wire format shared by encoder and decoder: type byte, sender length byte, body length digits
 * ending in BODY_LENGTH_END, id byte, sender bytes, then body.
 */
public interface MessageCodec<T> {
    // Standard message
    int MESSAGE_ID = 1;

    int MESSAGE_NAME = 2;

    int MESSAGE_DATA = 4;

    // File message
    int MESSAGE_FILE = 10;

    int MESSAGE_HEARTBEAT = 14;

    int MESSAGE_HEARTBEAT_ACK = 15;

    int MESSAGE_CONNECT = 20;

    /**
     * Terminates the body length digits; since digits only go up to 9, this value cannot appear as
     * a digit.
     */
    int BODY_LENGTH_END = 255;

    /**
     * Should return true if the inputStream contains full message
     *
     * @param inputStream inputStream that's fed from a socket
     * @return true or false as stated above
     * @throws IOException if input stream fails
     */
    boolean hasFullMessage(InputStream inputStream) throws IOException;

    /**
     * Should return message type as defined in:
     * {@link #MESSAGE_ID},
     * {@link #MESSAGE_NAME},
     * {@link #MESSAGE_DATA},
     * {@link #MESSAGE_FILE}
     *
     * @param inputStream inputStream that's fed from a socket and contains full message
     * @return message type
     * @throws IOException if input stream fails
     */
    int getMessageType(InputStream inputStream) throws IOException;

    /**
     * Should return decoded message from input stream.
     *
     * @param inputStream stream to read the message from
     * @return decoded message
     * @throws IOException if input stream fails
     */
    T decodeMessage(InputStream inputStream) throws IOException;

    /**
     * Builds one packet in the same layout that decodeMessage reads back.
     */
    byte[] encodeMessage(int type, int id, String sender, byte[] body);

    /**
     * Announces a file transfer of the given length; the packet has no sender or id.
     */
    byte[] encodeFileSendMessage(long length);
}

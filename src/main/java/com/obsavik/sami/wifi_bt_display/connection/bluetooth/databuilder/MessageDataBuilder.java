/*
 * Collects the chunks of one message in memory and asks the codec after each append whether the
 * buffer holds a full message. Building decodes from the buffer's start, and whatever the codec
 * leaves unread becomes the remainder, which processBytes feeds back as the next message.
 */
package com.obsavik.sami.wifi_bt_display.connection.bluetooth.databuilder;

import com.obsavik.sami.wifi_bt_display.connection.protocol.MessageCodec;
import com.obsavik.sami.wifi_bt_display.connection.protocol.MessageData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class MessageDataBuilder implements DataBuilder {

    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private final MessageCodec<MessageData> codec;
    private boolean complete = false;
    private byte[] remainder;

    public MessageDataBuilder(MessageCodec<MessageData> codec) {
        this.codec = codec;
    }

    @Override
    public void append(byte[] data) throws IOException {

        buffer.write(data);

        // The whole buffer is rescanned on every append, so a message split over n chunks is
        // checked n times from its first byte.
        complete = codec.hasFullMessage(new ByteArrayInputStream(buffer.toByteArray()));
    }

    @Override
    public Object build() throws IOException {
        return toMessage();
    }

    public MessageData toMessage() throws IOException {
        ByteArrayInputStream inputStream = new ByteArrayInputStream(buffer.toByteArray());
        MessageData message = codec.decodeMessage(inputStream);
        // remainder is set only here, so getRemainder returns null until build has been called.
        remainder = DataUtils.readAvailable(inputStream);
        return message;
    }

    @Override
    public boolean isComplete() {
        return complete;
    }

    @Override
    public byte[] getRemainder() {
        return remainder;
    }
}

/*
 * Encodes and decodes the byte framing for display messages. A standard frame is made of a type
 * byte, a sender-length byte, the body length written as decimal digits least significant first
 * and closed by BODY_LENGTH_END, a message id byte, and then the sender bytes followed by the body
 * bytes. Heartbeat, heartbeat-ack and file frames are recognised by their first byte alone.
 * hasFullMessage and decodeMessage both consume bytes from the stream they are given, so decoding
 * after a check needs the stream read again from the start of the frame.
 */
package com.obsavik.sami.wifi_bt_display.connection.protocol;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class PosMessageCodec implements MessageCodec<MessageData> {

    @Override
    public MessageData decodeMessage(InputStream stream) throws IOException {
        // The first byte decides the frame kind. A -1 at end of stream falls through to the
        // standard path, where the next read fails with EOFException.
        int magic = stream.read();
        if (magic == MESSAGE_HEARTBEAT
                || magic == MESSAGE_HEARTBEAT_ACK
                || magic == MESSAGE_FILE) {

            // These frames carry nothing beyond the type byte, so the id and sender length are 0
            // and the packet is null.
            return new MessageData(magic, 0, 0, null);
        }
        Log.d("PosMessageCodec", "Got data type: " + magic);
        int senderLength = stream.read();
        if (senderLength < 0) {
            throw new EOFException("Stream ended before sender length");
        }
        int bodyLength = readBodyLength(stream);
        if (bodyLength < 0) {
            throw new EOFException("Stream ended before body length");
        }
        // Keeps the loop bound senderLength + bodyLength from overflowing int. senderLength is at
        // most 255 because it comes from a single byte.
        if (bodyLength > Integer.MAX_VALUE - senderLength) {
            throw new IOException("Invalid body length: " + bodyLength);
        }
        int id = stream.read();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Reads exactly senderLength + bodyLength bytes. For example, a sender length of 3 and a
        // body length of 12 read 15 bytes, and MessageData treats the first 3 as the sender.
        for (int i = 0; i < senderLength + bodyLength; i++) {
            int b = stream.read();
            if (b < 0) {
                throw new EOFException("Stream ended before end of message");
            }
            buffer.write(b);
        }
        byte[] packet = buffer.toByteArray();
        Log.d("PosMessageCodec", "Finished message parsing");
        return new MessageData(magic, id, senderLength, packet);
    }

    public MessageData decodeMessage(byte[] data) throws IOException {
        return decodeMessage(new ByteArrayInputStream(data));
    }

    @Override
    public boolean hasFullMessage(InputStream stream) throws IOException {
        int magic = stream.read();
        if (magic == MESSAGE_HEARTBEAT
                || magic == MESSAGE_HEARTBEAT_ACK
                || magic == MESSAGE_FILE) {

            return true;
        }
        int senderLength = stream.read();
        if (senderLength < 0) {
            return false;
        }
        int bodyLength = readBodyLength(stream);
        if (bodyLength < 0) {
            return false;
        }
        // Skip the message id
        stream.read();
        // needed is a long so that the sum cannot overflow. For example, a sender length of 4 and
        // a body length of 20 need 24 bytes readable without blocking.
        int available = stream.available();
        long needed = (long) bodyLength + senderLength;
        Log.d("Codec", "Available=" + available + " Needed=" + needed);
        if (stream.available() < needed) {
            return false;
        }
        return true;
    }

    /**
     * Reads the body length, sent as decimal digits, least significant first,
     * followed by {@link #BODY_LENGTH_END}.
     *
     * @return the body length, or -1 if the stream ends before the terminator
     */
    private static int readBodyLength(InputStream stream) throws IOException {
        // The do-while tests the first byte as well, so at least one digit is required, and a
        // leading terminator fails the check for digits above 9. For example, the bytes 3, 2, 1,
        // 255 give 3*1 + 2*10 + 1*100 = 123.
        long bodyLength = 0;
        long multiplier = 1;
        int c = stream.read();
        do {
            if (c < 0) {
                return -1;
            }
            if (c > 9) {
                throw new IOException("Invalid body length digit: " + c);
            }
            // A zero digit adds nothing, so only nonzero digits need the overflow checks, while
            // the multiplier still grows so the zero shifts the later digits.
            if (c > 0) {
                if (multiplier > Integer.MAX_VALUE) {
                    throw new IOException("Body length too large");
                }
                bodyLength += c * multiplier;
                if (bodyLength > Integer.MAX_VALUE) {
                    throw new IOException("Body length too large");
                }
            }
            // Once the multiplier passes Integer.MAX_VALUE it stops growing, so trailing zero
            // digits cannot overflow the long, and any later nonzero digit fails the check above.
            if (multiplier <= Integer.MAX_VALUE) {
                multiplier *= 10;
            }
            c = stream.read();
        } while (c != BODY_LENGTH_END);
        return (int) bodyLength;
    }

    @Override
    public int getMessageType(InputStream stream) throws IOException {
        // Consumes the type byte and returns -1 at end of stream.
        return stream.read();
    }

    @Override
    public byte[] encodeMessage(int messageType, int messageId, String senderName, byte[] messageBody) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(messageType);
        // The sender's byte count in the default charset is written as a single byte, so it must
        // fit in 0 to 255 for the decoder to read it back.
        stream.write(senderName.getBytes().length);
        int tail = messageBody.length;
        // For example, a 123-byte body is written as 3, 2, 1, and an empty body as a single 0.
        do {
            stream.write(tail % 10);
            tail /= 10;
        } while (tail > 0);

        try {
            stream.write(BODY_LENGTH_END);
            // The id is written as one byte after the terminator, which matches the order
            // decodeMessage reads it in.
            stream.write(messageId);
            stream.write(senderName.getBytes());
            stream.write(messageBody);
        } catch (IOException e) {
            try {
                stream.write(BODY_LENGTH_END);
                stream.write(messageId);
                stream.write(senderName.getBytes());
                stream.write(messageBody);
            } catch (IOException e1) {
                System.err.println("Error in building packet.");
                return null;
            }
        }

        return stream.toByteArray();
    }

    @Override
    public byte[] encodeFileSendMessage(long length) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(MESSAGE_FILE);
        long tail = length;
        do {
            // Uses the same digit form as message bodies, with no sender, id or body. For example,
            // a length of 4096 gives 6, 9, 0, 4 and then the terminator.
            stream.write((int) (tail % 10));
            tail /= 10;
        } while (tail > 0);

        stream.write(BODY_LENGTH_END);

        return stream.toByteArray();
    }
}

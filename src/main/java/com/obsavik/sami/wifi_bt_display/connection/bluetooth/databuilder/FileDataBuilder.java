/*
 * Receives a file transfer into one fixed file on external storage. A header of one leading byte
 * and a decimal length ending in BODY_LENGTH_END is gathered across chunks until the end mark
 * arrives. Bytes after the header, in that chunk and later ones, are written until the declared
 * length is reached. Bytes past that length are kept as the remainder for the next message, and
 * build returns a MESSAGE_FILE item whose body is the file path.
 */
package com.obsavik.sami.wifi_bt_display.connection.bluetooth.databuilder;

import android.os.Environment;
import android.util.Log;

import com.obsavik.sami.wifi_bt_display.connection.protocol.MessageCodec;
import com.obsavik.sami.wifi_bt_display.connection.protocol.MessageData;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;

public class FileDataBuilder implements DataBuilder {

    private final File file;
    private final BufferedOutputStream fileOutput;
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy'_'mm'_'dd'_'hh'_'mm'_'ss", Locale.US);
    private final ByteArrayOutputStream header = new ByteArrayOutputStream();
    private long fileLength = 0;
    /**
     * Counts down from fileLength as bytes are written; completion is reached at 0.
     */
    private long remainingBytes = 0;
    private byte[] remainder;
    private boolean complete = false;

    /**
     * Opening the output creates the file at once; an unwritable path throws
     * FileNotFoundException, which processBytes passes up to connect's error path.
     */
    public FileDataBuilder() throws FileNotFoundException {
        file = getUpdateFile();
        fileOutput = new BufferedOutputStream(new FileOutputStream(file));
    }

    @Override
    public void append(byte[] data) throws IOException {

        Log.d("FileDataBuilder", "Got data: " + data.length + " from " + fileLength);
        ByteArrayInputStream inputStream = new ByteArrayInputStream(data);

        // A fileLength of 0 means the header has not been parsed yet. A declared length of 0
        // completes on this same call with no file bytes written.
        if (fileLength == 0) {
            header.write(data);
            // Parsing restarts over all header bytes so far. Example: chunk one holds the type
            // byte and two digits, so the parse returns -1; chunk two brings more digits, the end
            // mark and 100 file bytes, and the parse succeeds over both.
            inputStream = new ByteArrayInputStream(header.toByteArray());
            fileLength = readFileLength(inputStream);
            if (fileLength < 0) {
                // the length's end mark has not arrived yet
                fileLength = 0;
                return;
            }
            remainingBytes = fileLength;
            Log.d("FileDataBuilder", "Read file length: " + fileLength);
        }

        // After a successful header parse the stream sits just past the end mark, so only file
        // bytes are read here.
        byte[] writeData = DataUtils.readAvailable(inputStream);

        if (writeData != null) {
            Log.d("FileDataBuilder", "Transferring data");
            // Example: 50 bytes remaining and an 80-byte chunk writes 50 bytes, keeps 30 as the
            // remainder and completes.
            if (writeData.length <= remainingBytes) {
                Log.d("FileDataBuilder", "Writing data: " + writeData.length);
                fileOutput.write(writeData);
                remainingBytes = remainingBytes - writeData.length;
            } else {
                Log.d("FileDataBuilder", "Writing data (remaining): " + remainingBytes);
                fileOutput.write(writeData, 0, (int) remainingBytes);
                remainder = Arrays.copyOfRange(writeData, (int) remainingBytes, writeData.length);
                remainingBytes = 0;
            }
        }

        Log.d("FileDataBuilder", "Bytes remaining: " + remainingBytes);

        if (remainingBytes == 0) {
            complete = true;
            fileOutput.flush();
            fileOutput.close();
            Log.d("FileDataBuilder", "File saved: " + file.getName());
        }
    }

    private int readFileLength(InputStream inputStream) throws IOException {
        // The skipped byte is the message type, which processBytes leaves in the chunk.
        inputStream.skip(1); // skip first byte

        int fileLength = 0;
        int valueLength = 1;
        int value = inputStream.read();

        // decimal digits, least significant first, terminated by 0xff; -1 if the data ends first
        do {
            if (value == -1) {
                return -1;
            }
            // Example: digit bytes 3, 2, 1 and then the end mark give 3 + 20 + 100 = 123.
            fileLength += (valueLength * value);
            valueLength *= 10;
            value = inputStream.read();
        } while (value != MessageCodec.BODY_LENGTH_END);
        return fileLength;
    }

    /**
     * Lets connect drop a transfer cut off by a lost link.
     */
    public void close() throws IOException {
        fileOutput.close();
    }

    @Override
    public Object build() throws IOException {
        return toMessage();
    }

    public MessageData toMessage() throws IOException {
        // The body is the file path in the platform's default charset, not the file contents.
        return new MessageData(MessageCodec.MESSAGE_FILE, 0, 0, file.getPath().getBytes());
    }

    @Override
    public boolean isComplete() {
        return complete;
    }

    @Override
    public byte[] getRemainder() {
        return remainder;
    }

    /**
     * Any earlier file at the fixed path is deleted, so each transfer starts from an empty file.
     */
    private File getUpdateFile() {
        final String cacheFileName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/display_app_update.apk";
        File file = new File(cacheFileName);
        if (file.exists()) {
            file.delete();
        }
        return file;
    }
}

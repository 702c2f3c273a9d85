/*
 * Wraps a Bluetooth socket as RxJava streams that receive protocol messages and send raw bytes.
 * connect() closes any earlier link and asks the subclass for a connected socket through
 * createSocket. It then emits a MESSAGE_CONNECT item and loops in listen on the subscribing
 * thread, feeding each burst of available bytes to processBytes. processBytes picks a DataBuilder
 * from the message type, appends chunks until the builder reports completion, emits the built
 * MessageData and reprocesses any bytes left over. A heartbeat on the io scheduler shares the
 * socket, streams and lastHeartbeatTime with the listen thread; the synchronized read, write and
 * close methods guard that shared state.
 */
package com.obsavik.sami.wifi_bt_display.connection.bluetooth;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.obsavik.sami.wifi_bt_display.connection.bluetooth.databuilder.DataBuilder;
import com.obsavik.sami.wifi_bt_display.connection.bluetooth.databuilder.DataUtils;
import com.obsavik.sami.wifi_bt_display.connection.bluetooth.databuilder.FileDataBuilder;
import com.obsavik.sami.wifi_bt_display.connection.bluetooth.databuilder.MessageDataBuilder;
import com.obsavik.sami.wifi_bt_display.connection.protocol.MessageCodec;
import com.obsavik.sami.wifi_bt_display.connection.protocol.MessageData;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.schedulers.Schedulers;

/**
 * Class is wrapper for bluetooth socket. This class provides
 * methods to read and write data to socket.
 * For connection to socket see {@link RxBluetoothClientSocket}
 * and {@link RxBluetoothServerSocket}
 * <p>
 * Class provides synchronized read/write data methods.
 */
public abstract class RxBluetoothBaseSocket {

    private static final String TAG = "RxBluetoothBaseSocket";

    private static final int SEND_PING_DELAY = 1000 * 3;
    /**
     * 6000 ms, two ping periods: an acknowledgement may be missed once before the link counts as
     * dead.
     */
    private static final int EXPIRED_TIME = SEND_PING_DELAY * 2;
    private static int bufferSize = 512;

    private BluetoothSocket socket;
    private BufferedInputStream inputStream;
    private BufferedOutputStream outputStream;
    private MessageCodec<MessageData> codec;
    private Subscription heartbeat;
    /**
     * Holds the time of the last heartbeat acknowledgement; -1 while no heartbeat runs.
     */
    private long lastHeartbeatTime = -1;

    /**
     * Non-null only while a message spread over several chunks is being assembled; processBytes
     * and connect set it back to null.
     */
    private DataBuilder<MessageData> dataBuilder = null;

    RxBluetoothBaseSocket(MessageCodec<MessageData> codec) {
        this.codec = codec;
    }

    /**
     * Method write data to Bluetooth socket.
     */
    public Observable<Boolean> write(byte[] bytes) {
        return writeAsync(bytes, true);
    }

    /**
     * The write happens when the result is subscribed, on the subscriber's thread. An IOException
     * closes the socket and is reported as false, not as an Rx error.
     */
    private Observable<Boolean> writeAsync(byte[] bytes, boolean flush) {

        return Observable.just(bytes).map(data -> {
            try {
                writeBytes(data, flush);
                return true;
            } catch (IOException ex) {
                Log.d(TAG, "Socket write error: " + ex.getMessage());
                close();
                return false;
            }
        });
    }

    /**
     * Shares the object lock with writes and closeSocket, so a read never runs on a socket that
     * another thread has half closed.
     */
    private synchronized int read(byte[] data) throws IOException {
        if (socket == null || !socket.isConnected()) {
            throw new IOException("[READ] Socket is closed");
        }
        return inputStream.read(data);
    }

    private synchronized void writeBytes(byte[] data, boolean flush) throws IOException {
        if (socket == null || !socket.isConnected()) {
            throw new IOException("[WRITE] Socket is closed");
        }
        outputStream.write(data);
        if (flush) {
            outputStream.flush();
        }
    }

    /**
     * Method closes socket.
     */
    public void close() {
        Log.d(TAG, "close()");
        closeSocket();
    }

    /**
     * Example: lastHeartbeatTime 10000 and now 16001 gives 6001 > 6000, so the heartbeat counts as
     * expired.
     */
    private boolean isHeartbeatExpired() {
        boolean expired = System.currentTimeMillis() - lastHeartbeatTime > EXPIRED_TIME;
        if (expired) {
            Log.d(TAG, "Heartbeat expired: " + lastHeartbeatTime);
        }
        return expired;
    }

    /**
     * Answers a peer's heartbeat with the acknowledgement byte; processBytes also sends it for
     * every file chunk, which keeps the sender's lastHeartbeatTime fresh during a long transfer.
     */
    private void sendPing() throws IOException {
        writeBytes(new byte[]{MessageCodec.MESSAGE_HEARTBEAT_ACK}, true);
    }

    public synchronized boolean isHeartbeatRunning() {
        return heartbeat != null;
    }

    /**
     * Stopping first keeps at most one interval running. Resetting lastHeartbeatTime is needed
     * because a value of -1 would make the first tick, 3000 ms later, count as expired.
     */
    public synchronized void startHeartbeat() {

        stopHeartbeat();

        Log.d(TAG, "Starting heartbeat");
        lastHeartbeatTime = System.currentTimeMillis();

        heartbeat = Observable.interval(SEND_PING_DELAY, TimeUnit.MILLISECONDS, Schedulers.io())
                .doOnNext(t -> Log.i(TAG, "Heartbeat interval: " + t))
                .flatMap(t -> write(new byte[]{MessageCodec.MESSAGE_HEARTBEAT}))
                .doOnNext(v -> Log.i(TAG, "Heartbeat sent: " + v))
                .map(ok -> ok && !isHeartbeatExpired())
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onNext(Boolean aBoolean) {
                        handleHeartbeat(aBoolean);
                    }

                    @Override
                    public void onCompleted() {
                        Log.d(TAG, "Heartbeat completed");
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("RxSocket", "Heartbeat error", e);
                        heartbeat = null;
                        closeSocket();
                    }

                    public void handleHeartbeat(Boolean ok) {
                        if (!ok) {
                            Log.d(TAG, "Heartbeat failure");
                            // Unsubscribes this interval and then closes the socket; listen then
                            // finds no socket and ends connect with an error.
                            stopHeartbeat();
                            closeSocket();
                        }
                    }
                });
    }

    private synchronized void stopHeartbeat() {
        if (heartbeat != null) {
            Log.d(TAG, "Stopping heartbeat");
            heartbeat.unsubscribe();
            heartbeat = null;
            lastHeartbeatTime = -1;
        }
    }

    /**
     * Cold observable: each subscription opens a new link and blocks the subscribing thread until
     * the link ends. An invalid deviceUUID string makes UUID.fromString throw, which reaches the
     * catch and becomes onError.
     */
    public Observable<MessageData> connect(String deviceName, String deviceUUID) {

        return Observable.create(subscriber -> {

            try {
                Log.d(TAG, "Start connection");

                closeSocket();
                // A message or file cut off by the old link must not take the new link's bytes.
                if (dataBuilder instanceof FileDataBuilder) {
                    ((FileDataBuilder) dataBuilder).close();
                }
                dataBuilder = null;
                Thread.sleep(500);

                socket = createSocket(deviceName, UUID.fromString(deviceUUID));

                inputStream = new BufferedInputStream(socket.getInputStream());
                outputStream = new BufferedOutputStream(socket.getOutputStream());

                // Emitted before any data is read, so subscribers learn the link is up before the
                // first message.
                subscriber.onNext(new MessageData(MessageCodec.MESSAGE_CONNECT, 0, 0, null));

                listen(subscriber);

                Log.d(TAG, "Listen stopped");
                // Reached only when the subscriber unsubscribed; a lost socket makes listen throw
                // instead.
                subscriber.onCompleted();

            } catch (Throwable ex) {
                Log.e(TAG, "openAndListen", ex);
                stopHeartbeat();
                subscriber.onError(ex);
            }
        });
    }

    /**
     * Closes only a connected socket and ignores close errors, but always clears all three fields.
     * Later reads and writes then throw "closed", and listen sees avail -1.
     */
    private synchronized void closeSocket() {
        if (socket != null && socket.isConnected()) {
            Log.d(TAG, "Closing socket");

            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
                if (socket.isConnected()) {
                    socket.close();
                }
            } catch (Throwable ex) {
                // ignore
            }
        }

        inputStream = null;
        outputStream = null;
        socket = null;
    }

    /**
     * When available() is 0 the loop polls again at once. When the socket is gone avail stays -1
     * and an IOException ends the connection.
     */
    private void listen(Subscriber<? super MessageData> subscriber) throws IOException {

        while (!subscriber.isUnsubscribed()) {
            int avail = -1;
            if (socket != null && socket.isConnected()) {
                avail = inputStream.available();
            }
            if (avail != 0) {
                Log.d(TAG, "Listen: avail = " + avail);
            }
            if (avail > 0) {
                byte[] data = new byte[avail];
                read(data);
                processBytes(data, subscriber);
            } else if (avail == -1) {
                Log.d(TAG, "Listen: avail = " + avail);
                throw new IOException("[AVAIL] Socket is closed");
            }
        }
    }

    /**
     * Chunks may split or join messages. The codec reads the type from a copy of the chunk, while
     * the builder gets the whole chunk, type byte included. An unknown type throws
     * IllegalStateException, which leaves listen and reaches onError in connect.
     */
    private void processBytes(byte[] data, Subscriber<? super MessageData> subscriber) throws IOException {

        if (data == null) {
            return;
        }
        if (dataBuilder == null) {
            ByteArrayInputStream inputStream = new ByteArrayInputStream(data);

            int messageType = codec.getMessageType(inputStream);
            switch (messageType) {
                case MessageCodec.MESSAGE_ID:
                case MessageCodec.MESSAGE_NAME:
                case MessageCodec.MESSAGE_DATA:
                    dataBuilder = new MessageDataBuilder(codec);
                    break;
                case MessageCodec.MESSAGE_FILE:
                    dataBuilder = new FileDataBuilder();
                    break;
                case MessageCodec.MESSAGE_HEARTBEAT:
                    sendPing();
                    // other data
                    processBytes(DataUtils.readAvailable(inputStream), subscriber);
                    if (!isHeartbeatRunning()) {
                        // Receiving a peer's heartbeat starts this side's own heartbeat if it is
                        // not running yet.
                        startHeartbeat();
                    }
                    return;
                case MessageCodec.MESSAGE_HEARTBEAT_ACK:
                    lastHeartbeatTime = System.currentTimeMillis();
                    subscriber.onNext(new MessageData(messageType, 0, 0, null));
                    // read rest
                    processBytes(DataUtils.readAvailable(inputStream), subscriber);
                    return;
                default:
                    throw new IllegalStateException("Not supported message: " + messageType);
            }
        }

        // The builder is given the full chunk, so it parses from the message start.
        dataBuilder.append(data);
        if (dataBuilder instanceof FileDataBuilder) {
            sendPing();
        }

        if (dataBuilder.isComplete()) {
            subscriber.onNext(dataBuilder.build());
            // The remainder is fetched before the builder is cleared. Example: a chunk holding the
            // end of one message and the start of the next gets its second part re-typed by the
            // recursive call.
            byte[] remainder = dataBuilder.getRemainder();
            dataBuilder = null;

            if (remainder != null) {
                processBytes(remainder, subscriber);
            }
        }
    }

    /**
     * Must return a connected socket; connect calls it on the subscribing thread, and a throw here
     * becomes onError.
     */
    protected abstract BluetoothSocket createSocket(String deviceName, UUID deviceUUID) throws IOException;
}

/*
 * Keeps a Bluetooth link to a remembered bonded device and turns what arrives on it into
 * PosMessage objects posted on the event bus. start reads the saved device address, then connects
 * at once if the adapter is on; otherwise it enables the adapter and connects when the state
 * receiver sees STATE_ON. connect retries the socket forever, posting PosConnectionEvent on each
 * failure and on the first connect message. connectToBondedDevice uses the preferences set by
 * start, so start has to run first.
 */
package com.obsavik.sami.wifi_bt_display.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.obsavik.sami.wifi_bt_display.bus.EventBus;
import com.obsavik.sami.wifi_bt_display.bus.events.BluetoothStateEvent;
import com.obsavik.sami.wifi_bt_display.bus.events.PosConnectionEvent;
import com.obsavik.sami.wifi_bt_display.connection.bluetooth.RxBluetoothBaseSocket;
import com.obsavik.sami.wifi_bt_display.connection.bluetooth.RxBluetoothClientSocket;
import com.obsavik.sami.wifi_bt_display.connection.bluetooth.RxBluetoothServerSocket;
import com.obsavik.sami.wifi_bt_display.connection.protocol.MessageCodec;
import com.obsavik.sami.wifi_bt_display.connection.protocol.MessageData;
import com.obsavik.sami.wifi_bt_display.connection.protocol.PosMessage;
import com.obsavik.sami.wifi_bt_display.model.DisplayConstants;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

public class BTConnectionManager {

    private final String sender;
    private final MessageCodec<MessageData> codec;

    private SharedPreferences preferences;
    private RxBluetoothBaseSocket socket;
    private String deviceAddress;

    /**
     * Holds the subscription to the current socket's message stream; it is replaced on each
     * connect.
     */
    private Subscription connectionSubscription;
    private BluetoothStateReceiver stateReceiver = new BluetoothStateReceiver();

    /**
     * Records whether a connected event was posted, so repeated connect messages post it only once
     * until an error or disconnect clears it.
     */
    private boolean connected = false;

    private final PublishSubject<String> messageSubject = PublishSubject.create();

    public BTConnectionManager(String sender, MessageCodec<MessageData> codec) {
        this.sender = sender;
        this.codec = codec;
        setupMessageSender();
    }

    /**
     * A missing adapter posts state 1. A disabled adapter is switched on, and the connection is
     * then made by the receiver registered below.
     */
    public void start(Context context) {
        preferences = context.getSharedPreferences(DisplayConstants.Pref_name, Context.MODE_PRIVATE);
        deviceAddress = preferences.getString(DisplayConstants.Pref_BtDevice_Address_Key, null);

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            EventBus.getInstance().post(new BluetoothStateEvent(1));
        } else if (mBluetoothAdapter.isEnabled()) {
            connectToBondedDevice();
        } else {
            mBluetoothAdapter.enable();
        }

        // Every later switch to STATE_ON also triggers a reconnect through this receiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(stateReceiver, filter);
    }

    private class BluetoothStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                // Only the switch to STATE_ON is acted on; other states are ignored.
                if (state == BluetoothAdapter.STATE_ON) {
                    Log.d("BluetoothStateReceiver", "Bluetooth is ON");
                    connectToBondedDevice();
                }
            }
        }
    }

    /**
     * A null device uses RxBluetoothServerSocket and any other device uses
     * RxBluetoothClientSocket. The earlier subscription and socket are torn down first, so two
     * streams never feed the bus at once.
     */
    public void connect(BluetoothDevice device) {
        if (connectionSubscription != null && !connectionSubscription.isUnsubscribed()) {
            connectionSubscription.unsubscribe();
            connectionSubscription = null;
        }

        disconnect();

        if (device == null) {
            socket = new RxBluetoothServerSocket(codec);
        } else {
            socket = new RxBluetoothClientSocket(device, codec);
        }

        Log.d("BTConnectionManager", "Connecting...");
        // Socket work runs on an io thread, up to 200 pending messages are buffered, and delivery
        // happens on the main thread, so bus subscribers receive PosMessage objects there.
        connectionSubscription = socket.connect("Obsavik-Display", DisplayConstants.UUID)
                .retryWhen(new RetryWithDelay(-1, 1000, () -> {
                    EventBus.getInstance().post(new PosConnectionEvent(false));
                    connected = false;
                }))
                .doOnNext(data -> {
                    if (data.getType() == MessageCodec.MESSAGE_CONNECT && !connected) {
                        EventBus.getInstance().post(new PosConnectionEvent(true));
                        connected = true;
                    }
                })
                .map(data -> {
                    // DATA bodies are parsed as JSON into PosMessage, and FILE bodies become an
                    // install message carrying the body. Every other type, including connect, maps
                    // to null and is filtered out.
                    switch (data.getType()) {
                        case MessageCodec.MESSAGE_DATA: {
                            String message = data.getBody();
                            Log.d("BTConnectionManager", "Got message: " + message);
                            // A parse error here comes after retryWhen, so it is not retried and
                            // instead ends the subscription through onError.
                            return new Gson().fromJson(message, PosMessage.class);
                        }
                        case MessageCodec.MESSAGE_FILE:
                            return new PosMessage.Builder(PosMessage.ACTION_INSTALL)
                                    .withFile(data.getBody())
                                    .build();
                    }

                    return null;
                })
                .filter(message -> message != null)
                .subscribeOn(Schedulers.io())
                .onBackpressureBuffer(200L)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<PosMessage>() {
                    @Override
                    public void onNext(PosMessage posMessage) {
                        handleMessage(posMessage);

                    }

                    @Override
                    public void onCompleted() {
                        Log.d("BTConnectionManager", "Listen isComplete");
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("BTConnectionManager", "Listen error", e);
                    }

                    public void handleMessage(PosMessage message) {
                        EventBus.getInstance().post(message);
                    }
                });
    }

    /**
     * Unsubscribing before closing keeps the retry loop from resubscribing to the socket that is
     * being closed.
     */
    public void disconnect() {
        if (connectionSubscription != null)
            connectionSubscription.unsubscribe();

        if (socket != null)
            socket.close();

        connected = false;
    }

    private void setupMessageSender() {
        messageSubject
                .debounce(300, TimeUnit.MILLISECONDS)
                .map(s -> codec.encodeMessage(MessageCodec.MESSAGE_DATA, 0, sender, s.getBytes()))
                .flatMap(bytes -> socket.write(bytes))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onNext(Boolean aBoolean) {
                        handleResult(aBoolean);
                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("BTConnectionManager", "Message sent error", e);
                    }

                    public void handleResult(Boolean result) {
                        Log.e("BTConnectionManager", "Message sent");
                    }
                });
    }

    /**
     * Null or empty text is ignored. Each call encodes the text as one MESSAGE_DATA frame tagged
     * with sender and writes it on an io thread. If no socket was ever created, the failure
     * reaches onError and is only logged.
     */
    public void sendMessage(final String message) {
        if (TextUtils.isEmpty(message))
            return;

        Observable.just(message)
                .map(s -> codec.encodeMessage(MessageCodec.MESSAGE_DATA, 0, sender, s.getBytes()))
                .flatMap(bytes -> socket.write(bytes))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onNext(Boolean aBoolean) {
                        handleResult(aBoolean);
                    }

                    @Override
                    public void onCompleted() {
                    }
                    @Override
                    public void onError(Throwable e) {
                        Log.e("BTConnectionManager", "Message sent error", e);
                    }

                    public void handleResult(Boolean result) {
                        Log.i("BTConnectionManager", "Message sent: " + message);
                    }
                });
    }

    /**
     * This runs only after start has found an adapter, either from start itself or from the
     * receiver. It connects to the bonded device whose address matches the saved one. When none
     * matches, including when no address was saved, it posts state 2 and clears the saved address.
     */
    private void connectToBondedDevice() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter.isEnabled()) {
            for (BluetoothDevice device : mBluetoothAdapter.getBondedDevices()) {
                if (device.getAddress().equals(deviceAddress)) {
                    connect(device);
                    return;
                }
            }

            EventBus.getInstance().post(new BluetoothStateEvent(2));

            // Reset..
            deviceAddress = "";

            SharedPreferences.Editor myEditor = preferences.edit();
            myEditor.putString(DisplayConstants.Pref_BtDevice_Address_Key, "");
            myEditor.apply();
        }
    }
}

package com.obsavik.sami.wifi_bt_display;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import com.obsavik.sami.wifi_bt_display.model.DisplayConstants;
import com.obsavik.sami.wifi_bt_display.ui.MainActivity;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.util.Collections;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import posstub.PosStandIn;

/** The host's part for the display's tests: Bluetooth, the launch, and the POS at the other end. */
public abstract class DisplayTestSupport {

    protected static final String POS_ADDRESS = "00:11:22:33:44:55";

    protected final Application context = RuntimeEnvironment.getApplication();
    protected final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected PosStandIn pos;

    /** Bluetooth on, the POS bonded and, when saved, stored as the display's device. */
    protected BluetoothDevice bondPos(boolean saved) {
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(POS_ADDRESS);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        if (saved) {
            prefs().edit().putString("bt_device_address", POS_ADDRESS).commit();
        }
        return device;
    }

    protected android.content.SharedPreferences prefs() {
        return context.getSharedPreferences("my_pref", Context.MODE_PRIVATE);
    }

    protected MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /** The POS takes the other end of the socket the display opened. */
    protected PosStandIn attachPos() throws Exception {
        BluetoothSocket socket = adapter.getRemoteDevice(POS_ADDRESS)
                .createRfcommSocketToServiceRecord(UUID.fromString(DisplayConstants.UUID));
        ShadowBluetoothSocket ends = shadowOf(socket);
        pos = new PosStandIn(ends.getOutputStreamSink(), ends.getInputStreamFeeder(), "POS", System.out);
        pos.start();
        return pos;
    }

    /** A display launched with a saved, bonded POS and connected to it. */
    protected MainActivity launchConnected() throws Exception {
        bondPos(true);
        launch();
        attachPos();
        waitForText(R.id.text_action_state, "Connected");
        return activity;
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected void waitForText(int id, String expected) {
        waitFor(() -> expected.equals(text(id)));
    }

    protected boolean replied(String fragment) {
        return pos.replies().stream().anyMatch(r -> r.contains(fragment));
    }

    /** A tap; idling lets ButterKnife's debounced listeners take the next tap. */
    protected static void click(android.view.View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while the app's own threads go on. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @After
    public void closeDisplay() throws ReflectiveOperationException {
        if (pos != null) {
            pos.stop();
        }
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        // FileProvider keeps the storage folders it first saw; each test has folders of its own.
        java.lang.reflect.Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }
}

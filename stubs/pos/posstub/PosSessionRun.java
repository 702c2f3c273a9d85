/*
 * The start: launches the display app from its manifest's launcher entry under Robolectric (the
 * stand-in for Android here), with the POS stand-in at the other end of Robolectric's Bluetooth
 * socket playing a session file, one step a line:
 *   message <PosMessage JSON>   sent as a type-4 message
 *   file <path>                 sent as a type-10 file transfer (an update APK)
 *   pause <milliseconds>        lets the app run
 *   screenshot <name>           saves a PNG of the screen
 * Blank lines and lines starting with # are skipped. Run it as the README says:
 *   mvn -q test -Dtest=PosSessionRun -Dsession=stubs/pos/sample-session.txt
 */
package posstub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import com.obsavik.sami.wifi_bt_display.model.DisplayConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class PosSessionRun {

    private static final String POS_ADDRESS = "00:11:22:33:44:55";

    @Test
    public void run() throws Exception {
        String session = System.getProperty("session");
        if (session == null) {
            throw new IllegalArgumentException("Name the session file: -Dsession=FILE");
        }
        List<String> steps = Files.readAllLines(new File(session).toPath());
        File shots = new File(System.getProperty("screenshots", "target/screenshots"));
        shots.mkdirs();

        // The host's part: Bluetooth on, the POS bonded and saved as the display's device.
        Context context = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(POS_ADDRESS);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        context.getSharedPreferences("my_pref", Context.MODE_PRIVATE).edit()
                .putString("bt_device_address", POS_ADDRESS).commit();

        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        Activity activity = controller.get();

        // Every RFCOMM socket here is the one the display opens; the POS takes the other end.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString(DisplayConstants.UUID));
        ShadowBluetoothSocket ends = shadowOf(socket);
        PosStandIn pos = new PosStandIn(ends.getOutputStreamSink(), ends.getInputStreamFeeder(), "POS", System.out);
        pos.start();
        runFor(1500);

        for (String line : steps) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] step = line.split("\\s+", 2);
            String argument = step.length > 1 ? step[1] : "";
            switch (step[0]) {
                case "message":
                    pos.sendMessage(argument);
                    runFor(300);
                    break;
                case "file":
                    pos.sendFile(new File(argument));
                    runFor(300);
                    break;
                case "pause":
                    runFor(Long.parseLong(argument));
                    break;
                case "screenshot":
                    runFor(300);
                    File png = new File(shots, argument + ".png");
                    saveScreen(activity, png);
                    System.out.println("Screenshot saved: " + png.getAbsolutePath());
                    break;
                default:
                    throw new IllegalArgumentException("Unknown step: " + line);
            }
            // What Android would open for the app, such as the package installer.
            for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
                System.out.println("Android starts: " + started);
            }
        }
        pos.stop();
        controller.pause().stop().destroy();
    }

    /** Lets the app's threads run for a while, with the main looper and its clock keeping up. */
    private static void runFor(long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 20) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Draws the activity's window and, on top of it, a dialog that is showing. */
    private static void saveScreen(Activity activity, File png) throws Exception {
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            canvas.drawColor(Color.argb(128, 0, 0, 0));
            canvas.save();
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

package com.obsavik.sami.wifi_bt_display;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.obsavik.sami.wifi_bt_display.connection.protocol.PosMessageCodec;
import com.obsavik.sami.wifi_bt_display.customWidget.FontCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends DisplayTestSupport {

    /**
     * Shared order. Coffee is 2 × 10.00 = 20.00, less 10 %, giving 18.00, and Mug is 5.00. The
     * tests expect a total of 23.00, a discount of 2.00, and the 4.50 shipping shown apart from
     * the total.
     */
    private static final String ORDER = "{\"action\":2,\"shippingPrice\":4.5,\"lines\":["
            + "{\"id\":1,\"text\":\"Coffee\",\"qty\":2,\"price\":10.0,\"discount_percent\":10},"
            + "{\"id\":2,\"text\":\"Mug\",\"qty\":1,\"price\":5.0}]}";

    private View view(int id) {
        return activity.findViewById(id);
    }

    /**
     * Builds the row straight from the list's adapter, so it can be read even when the ListView
     * has not laid it out. Each call makes a new view from the data at that moment.
     */
    private View row(int position) {
        ListView list = activity.findViewById(R.id.list_checkout);
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Runs the main-thread tasks that are already due, without moving the looper's clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Job 1
    @Test
    public void startShowsFirstScreenAndAsksForDevice() {
        launch();
        // The version label, the background image, the first screen and the fullscreen flag are
        // all in place before any device is chosen.
        assertTrue(text(R.id.text_version).contains("1.1"));
        assertNotNull(((ImageView) view(R.id.img_background)).getDrawable());
        assertEquals(View.VISIBLE, view(R.id.layout_first_screen).getVisibility());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // With no saved device the status asks for one. It is waited for because it is set after
        // launch returns.
        waitForText(R.id.text_action_state, "Select a Bluetooth device");
    }

    @Test
    public void startWithoutAdapterShowsNotEnabled() {
        // A saved address on a device with no Bluetooth support ends in the same message as a
        // switched-off adapter.
        prefs().edit().putString("bt_device_address", POS_ADDRESS).commit();
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        launch();
        waitForText(R.id.text_action_state, "Bluetooth not enabled");
    }

    @Test
    public void adapterOffIsSwitchedOnAndConnectsWhenOn() throws Exception {
        bondPos(true);
        // Bluetooth is off at launch, and the activity switches it on itself, as the next assert
        // shows.
        shadowOf(adapter).setEnabled(false);
        launch();
        assertTrue(adapter.isEnabled());
        // The POS end is attached before the STATE_ON broadcast, so the connect that follows the
        // broadcast finds its peer ready.
        attachPos();
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        waitForText(R.id.text_action_state, "Connected");
    }

    // Job 2
    @Test
    public void choosingBondedDeviceConnectsAndSavesIt() throws Exception {
        bondPos(false);
        launch();
        // The popup lists the bonded devices, so with one bonded there is exactly one item.
        view(R.id.btn_display_sel_option).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(1, menu.getMenu().size());
        // Attached before the choice, so the connect the choice starts has a peer. The choice also
        // saves the address.
        attachPos();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        assertEquals(POS_ADDRESS, prefs().getString("bt_device_address", null));
        waitForText(R.id.text_action_state, "Connected");
    }

    @Test
    public void chooserWithBluetoothOffShowsNotEnabledAndLongPressOpensSettings() {
        bondPos(false);
        shadowOf(adapter).setEnabled(false);
        launch();
        view(R.id.btn_display_sel_option).performClick();
        // With Bluetooth off a tap only shows the message, and a long press opens the system's
        // Bluetooth settings.
        waitForText(R.id.text_action_state, "Bluetooth not enabled");
        view(R.id.btn_display_sel_option).performLongClick();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    // Job 3
    @Test
    public void savedBondedDeviceIsConnectedOnStart() throws Exception {
        launchConnected();
        // launchConnected has already waited for Connected, so this checks only that the saved
        // address is kept.
        assertEquals(POS_ADDRESS, prefs().getString("bt_device_address", null));
    }

    @Test
    public void savedDeviceNoLongerBondedAsksForDeviceAndClearsIt() {
        bondPos(true);
        // The bonded set is emptied after the address is saved, so the saved device is not found
        // at start.
        shadowOf(adapter).setBondedDevices(Collections.emptySet());
        launch();
        waitForText(R.id.text_action_state, "Select a Bluetooth device");
        // The expected value is "" and not the default null, so the preference is overwritten with
        // an empty string rather than removed.
        assertEquals("", prefs().getString("bt_device_address", null));
    }

    // Job 4
    @Test
    public void messagesSplitOrJoinedAcrossReadsAreReadWhole() throws Exception {
        launchConnected();
        PosMessageCodec codec = new PosMessageCodec();
        // The first 10 bytes and the rest go out 300 ms apart, so the display gets them in
        // separate reads and must hold the first part until the rest arrives.
        byte[] split = codec.encodeMessage(4, 0, "POS", "{\"action\":1,\"shop_name\":\"Split Shop\",\"salesperson\":\"Per\"}".getBytes());
        pos.sendRaw(Arrays.copyOfRange(split, 0, 10));
        Thread.sleep(300);
        pos.sendRaw(Arrays.copyOfRange(split, 10, split.length));
        waitForText(R.id.text_shop_name, "Split Shop");

        // Two messages in one write must both be handled. The new shop name and the rating panel,
        // which action 6 with useRatingOrder brings up, show that they were.
        byte[] first = codec.encodeMessage(4, 0, "POS", "{\"action\":1,\"shop_name\":\"Joined\"}".getBytes());
        byte[] second = codec.encodeMessage(4, 0, "POS", "{\"action\":6,\"useRatingOrder\":true}".getBytes());
        byte[] joined = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, joined, first.length, second.length);
        pos.sendRaw(joined);
        waitFor(() -> text(R.id.text_shop_name).equals("Joined") && view(R.id.rating_panel).getVisibility() == View.VISIBLE);
    }

    @Test
    public void lostLinkShowsDisconnectedFirstScreenAndRetries() throws Exception {
        launchConnected();
        // The order hides the first screen, so the screen coming back later shows that the
        // disconnect was handled.
        pos.sendMessage(ORDER);
        waitFor(() -> view(R.id.layout_first_screen).getVisibility() == View.INVISIBLE);
        // The link drops in the middle of a message; the new link starts afresh.
        pos.sendRaw(Arrays.copyOf(new PosMessageCodec().encodeMessage(4, 0, "POS", "{\"action\":1}".getBytes()), 8));
        Thread.sleep(300);
        pos.stop();
        adapter.getRemoteDevice(POS_ADDRESS).createRfcommSocketToServiceRecord(UUID.randomUUID()).close();
        waitForText(R.id.text_action_state, "Disconnected");
        assertEquals(View.VISIBLE, view(R.id.layout_first_screen).getVisibility());
        ShadowBluetoothDevice.reset();
        attachPos();
        waitForText(R.id.text_action_state, "Connected");
        // A whole message sent after reconnecting is shown, so the 8 bytes left from the old link
        // were not kept in front of it.
        pos.sendMessage("{\"action\":1,\"shop_name\":\"Back Again\"}");
        waitForText(R.id.text_shop_name, "Back Again");
    }

    @Test
    public void heartbeatIsAnsweredAndKeepsTheLinkOnlyWhileAcked() throws Exception {
        bondPos(true);
        launch();
        // Uses the shadow socket's two ends directly instead of a PosStandIn, so single bytes can
        // be written and read.
        org.robolectric.shadows.ShadowBluetoothSocket ends = shadowOf(adapter.getRemoteDevice(POS_ADDRESS)
                .createRfcommSocketToServiceRecord(UUID.randomUUID()));
        waitForText(R.id.text_action_state, "Connected");
        // A 14 from the POS must be answered at once with a 15.
        ends.getInputStreamFeeder().write(14);
        ends.getInputStreamFeeder().flush();
        assertEquals(15, ends.getOutputStreamSink().read());
        // The display then sends 14s of its own. The first two are acked with 15, and the link
        // stays up.
        for (int beat = 0; beat < 2; beat++) {
            assertEquals(14, ends.getOutputStreamSink().read());
            ends.getInputStreamFeeder().write(15);
            ends.getInputStreamFeeder().flush();
        }
        // The third beat gets no answer. The status still reads Connected right after it and turns
        // to Disconnected only later, within waitFor's 15-second limit.
        assertEquals(14, ends.getOutputStreamSink().read());
        idle();
        assertEquals("Connected", text(R.id.text_action_state));
        waitForText(R.id.text_action_state, "Disconnected");
    }

    // Job 5
    @Test
    public void shopInfoShowsNamesAndHidesEmptySalesperson() throws Exception {
        launchConnected();
        // With a salesperson the panel shows the name. A later message without one hides the panel
        // as INVISIBLE, so its space is kept.
        pos.sendMessage("{\"action\":1,\"shop_name\":\"Corner Shop\",\"salesperson\":\"Anna\"}");
        waitForText(R.id.text_shop_name, "Corner Shop");
        assertEquals("Anna", text(R.id.text_sales_person_name));
        assertEquals(View.VISIBLE, view(R.id.sales_person_panel).getVisibility());
        pos.sendMessage("{\"action\":1,\"shop_name\":\"Corner Shop\"}");
        waitFor(() -> view(R.id.sales_person_panel).getVisibility() == View.INVISIBLE);
    }

    // Job 6
    @Test
    public void orderIsListedWithTotalsAndAsksForShopInfo() throws Exception {
        launchConnected();
        pos.sendMessage(ORDER);
        // 23.00 is 18.00 + 5.00. The discount shows with a minus and the shipping with a plus,
        // each in its own visible panel.
        waitForText(R.id.text_total, "23.00");
        assertEquals("-2.00", text(R.id.text_discount));
        assertEquals(View.VISIBLE, view(R.id.discount_panel).getVisibility());
        assertEquals("+4.50", text(R.id.text_shipping_total));
        assertEquals(View.VISIBLE, view(R.id.shipping_total).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.layout_first_screen).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.panel_main).getVisibility());
        View coffee = row(0);
        assertEquals("Coffee", text(coffee, R.id.name_of_item));
        // Quantity and prices show two decimals. price_of_item is the line total after discount, 2
        // × 10.00 less 10 %, which gives 18.00, and the percent shows as "10.00 %".
        assertEquals("2.00", text(coffee, R.id.text_qtx));
        assertEquals("10.00", text(coffee, R.id.price));
        assertEquals("18.00", text(coffee, R.id.price_of_item));
        assertEquals("10.00 %", text(coffee, R.id.tvDiscountPercent));
        assertEquals("5.00", text(row(1), R.id.price_of_item));
        // Receiving an order makes the display ask the POS for shop info with an action 1 reply.
        waitFor(() -> replied("\"action\":1"));
    }

    @Test
    public void orderRulesForDiscountTypesAndBundles() throws Exception {
        launchConnected();
        // Expected lines: Percent is 2 × 10.00 less 10 %, giving 18.00. Fixed uses its
        // discount_amount, 8.00 − 1.50 = 6.50, not its 5 %. Bundle is 4.00 less 50 %, giving 2.00,
        // with Part shown at +1.50. Other keeps 3.00 even though its discount row shows. The total
        // 32.50 matches 18 + 6.50 + 2 + 3.00 for Part's 2 × 1.50 + 3, and the discount 5.50
        // matches 2 + 1.50 + 2.
        pos.sendMessage("{\"action\":2,\"lines\":["
                + "{\"text\":\"Percent\",\"qty\":2,\"price\":10.0,\"discount_type\":0,\"discount_percent\":10},"
                + "{\"text\":\"Fixed\",\"qty\":1,\"price\":8.0,\"discount_type\":1,\"discount_amount\":-1.5,\"discount_percent\":5},"
                + "{\"text\":\"Bundle\",\"qty\":1,\"price\":4.0,\"discount_percent\":50,"
                + "\"components\":[{\"text\":\"Part\",\"qty\":2,\"price\":1.5}]},"
                + "{\"text\":\"Other\",\"qty\":1,\"price\":3.0,\"discount_type\":2,\"discount_percent\":10}]}");
        waitForText(R.id.text_total, "32.50");
        assertEquals("-5.50", text(R.id.text_discount));
        assertEquals("6.50", text(row(1), R.id.price_of_item));
        assertEquals("-1.50", text(row(1), R.id.tvDiscountAmount));
        View bundle = row(2);
        assertEquals("2.00", text(bundle, R.id.price_of_item));
        View part = ((android.view.ViewGroup) bundle.findViewById(R.id.llLineComponents)).getChildAt(0);
        assertEquals("Part", text(part, R.id.bundle_component_name));
        assertEquals("+1.50", text(part, R.id.bundle_component_price));
        View other = row(3);
        assertEquals("3.00", text(other, R.id.price_of_item));
        assertEquals(View.VISIBLE, other.findViewById(R.id.llLineDiscount).getVisibility());
    }

    @Test
    public void changedLineIsHighlighted() throws Exception {
        launchConnected();
        // Tea is 1 × 2.00 and Cake takes the given quantity at 3.00: 2 + 3 = 5.00, then with three
        // Cakes 2 + 9 = 11.00.
        String order = "{\"action\":2,\"lines\":[{\"text\":\"Tea\",\"qty\":1,\"price\":2.0},{\"text\":\"Cake\",\"qty\":%d,\"price\":3.0%s}]}";
        pos.sendMessage(String.format(order, 1, ""));
        waitForText(R.id.text_total, "5.00");
        pos.sendMessage(String.format(order, 3, ""));
        waitForText(R.id.text_total, "11.00");
        // Only the changed Cake row takes the highlight colour; the unchanged Tea row stays white.
        int highlight = context.getResources().getColor(R.color.updated_product_list);
        assertEquals("3.00", text(row(1), R.id.text_qtx));
        assertEquals(highlight, ((ColorDrawable) row(1).getBackground()).getColor());
        assertEquals(0xFFFFFFFF, ((ColorDrawable) row(0).getBackground()).getColor());

        // The quantities stay the same but Tea gains a seller_name, so a change in a field other
        // than qty also highlights the row.
        pos.sendMessage(String.format(order.replace("\"Tea\",", "\"Tea\",\"seller_name\":\"Per\","), 3, ""));
        waitFor(() -> ((ColorDrawable) row(0).getBackground()).getColor() == highlight);
    }

    // Job 7
    @Test
    public void customerShownOrAskedForEmailAndPhone() throws Exception {
        launchConnected();
        // The bonus shows as sent, 12.5, not with two decimals. The email and phone panel is gone
        // while a customer is known.
        pos.sendMessage("{\"action\":3,\"customer\":\"Ola\",\"bonus\":12.5}");
        waitForText(R.id.text_customer_name, "Ola");
        assertEquals("12.5", text(R.id.text_bonus));
        assertEquals(View.VISIBLE, view(R.id.customer_bonus_panel).getVisibility());
        assertEquals(View.GONE, view(R.id.customer_info_panel).getVisibility());

        // A customer message with no customer opens the panel for email and phone.
        pos.sendMessage("{\"action\":3}");
        waitFor(() -> view(R.id.customer_info_panel).getVisibility() == View.VISIBLE);
        EditText email = activity.findViewById(R.id.edit_email);
        email.setText("ola@example.com");
        ((EditText) activity.findViewById(R.id.edit_mobile_number)).setText("12345678");
        // The send button and the keyboard's send action both reply with what was typed. The
        // second reply carries the new email.
        view(R.id.button_send).performClick();
        waitFor(() -> replied("\"email\":\"ola@example.com\",\"phone\":\"12345678\""));
        email.setText("kari@example.com");
        email.onEditorAction(EditorInfo.IME_ACTION_SEND);
        waitFor(() -> replied("\"email\":\"kari@example.com\""));
    }

    // Job 8
    @Test
    public void paymentThanksForThreeSecondsThenFirstScreenAndResetAtOnce() throws Exception {
        launchConnected();
        pos.sendMessage("{\"action\":1,\"shop_name\":\"Corner Shop\",\"salesperson\":\"Anna\"}");
        pos.sendMessage(ORDER);
        pos.sendMessage("{\"action\":3,\"customer\":\"Ola\"}");
        waitForText(R.id.text_customer_name, "Ola");
        // Action 5 opens the thanks dialog with the shop name and clears the customer at once.
        pos.sendMessage("{\"action\":5}");
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog thanks = ShadowDialog.getLatestDialog();
        assertEquals("Corner Shop", ((TextView) thanks.findViewById(R.id.thanks_paying_company_name)).getText().toString());
        assertEquals("", text(R.id.text_customer_name));
        // Three seconds of main-looper time close the dialog and bring back the first screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(thanks.isShowing());
        assertEquals(View.VISIBLE, view(R.id.layout_first_screen).getVisibility());

        pos.sendMessage(ORDER);
        waitFor(() -> view(R.id.layout_first_screen).getVisibility() == View.INVISIBLE);
        // Action 0 also returns to the first screen, without a dialog or a delay.
        pos.sendMessage("{\"action\":0}");
        waitFor(() -> view(R.id.layout_first_screen).getVisibility() == View.VISIBLE);
    }

    // Job 9
    @Test
    public void configShowsRatingAnswersAndOpensAdvertisingPageWhenIdle() throws Exception {
        launchConnected();
        TestScheduler clock = new TestScheduler();
        // The TestScheduler stands in for the IO scheduler only while the config message is
        // handled, so a timer created on IO in that window follows the test's clock. The reset in
        // finally leaves later Rx work on the real scheduler.
        RxJavaHooks.setOnIOScheduler(scheduler -> clock);
        try {
            pos.sendMessage("{\"action\":6,\"useRatingOrder\":true,\"advertisingUrl\":\"https://shop.example/ads\"}");
            waitFor(() -> view(R.id.rating_panel).getVisibility() == View.VISIBLE);
        } finally {
            RxJavaHooks.reset();
        }
        WebView web = activity.findViewById(R.id.web_view);
        // After 29 idle seconds the web view is still hidden. The 30th second opens it on the
        // advertising URL and sends an action 6 reply.
        clock.advanceTimeBy(29, TimeUnit.SECONDS);
        idle();
        assertEquals(View.GONE, web.getVisibility());
        clock.advanceTimeBy(1, TimeUnit.SECONDS);
        waitFor(() -> web.getVisibility() == View.VISIBLE && replied("\"action\":6"));
        assertEquals("https://shop.example/ads", shadowOf(web).getLastLoadedUrl());
        // Back closes the web page instead of asking to quit.
        activity.onBackPressed();
        assertEquals(View.GONE, web.getVisibility());

        // A config message without useRatingOrder hides the rating panel again.
        pos.sendMessage("{\"action\":6}");
        waitFor(() -> view(R.id.rating_panel).getVisibility() == View.INVISIBLE);
    }

    // Job 10
    @Test
    public void ratingButtonsShowSelectionAndSendRating() throws Exception {
        launchConnected();
        // The bad, neutral and good buttons send ratings 1, 2 and 3, and each tap selects only its
        // own button.
        int[] buttons = {R.id.button_rating_bad, R.id.button_rating_neutral, R.id.button_rating_good};
        for (int i = 0; i < buttons.length; i++) {
            click(view(buttons[i]));
            for (int j = 0; j < buttons.length; j++) {
                assertEquals(i == j, view(buttons[j]).isSelected());
            }
            int rating = i + 1;
            // The trailing comma makes the match end at the rating's number.
            waitFor(() -> replied("\"rating\":" + rating + ",") && replied("\"action\":7"));
        }
    }

    // Job 11
    @Test
    public void updateFileIsSavedAndOpensInstaller() throws Exception {
        // Write permission is granted so the display can save the update to external storage.
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launchConnected();
        pos.sendMessage("{\"action\":8,\"updateStarted\":true}");
        // Action 8 with updateStarted opens a progress dialog before any file arrives.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog progress = ShadowDialog.getLatestDialog();
        byte[] content = new byte[3000];
        // Seeded random bytes give fixed content that is not text, so the saved file must match
        // byte for byte.
        new Random(7).nextBytes(content);
        File apk = File.createTempFile("update", ".apk");
        Files.write(apk.toPath(), content);
        pos.sendFile(apk);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        // The installer gets a content URI under the app's FileProvider authority, and the
        // progress dialog is closed. The display then replies with action 0.
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        Uri uri = install.getData();
        assertEquals("content", uri.getScheme());
        assertEquals("com.obsavik.sami.wifi_bt_display.com.obsavik.sami.wifi_bt_display.provider", uri.getAuthority());
        File saved = new File(Environment.getExternalStorageDirectory(), "display_app_update.apk");
        assertArrayEquals(content, Files.readAllBytes(saved.toPath()));
        assertFalse(progress.isShowing());
        waitFor(() -> replied("\"action\":0"));
    }

    @Test
    public void updateFileWithoutTheStartMessageStillOpensInstaller() throws Exception {
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launchConnected();
        File apk = File.createTempFile("update", ".apk");
        Files.write(apk.toPath(), new byte[100]);
        // The file alone, with no action 8 before it, still ends in the installer.
        pos.sendFile(apk);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, shadowOf(activity).getNextStartedActivity().getAction());
    }

    // Job 12
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void orderBringsUpImageAdAndTapsSwitchBetweenAdAndOrder() throws Exception {
        File image = File.createTempFile("advert", ".png");
        // A real 30 × 60 PNG is written, and under native graphics mode it is decoded into the ad
        // image view's drawable.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(30, 60, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", image);
        // The ad settings are saved before launch: enabled, type 1, which the asserts show as an
        // image, and the file's path.
        prefs().edit().putBoolean("ad_enabled", true).putInt("ad_type", 1).putString("ad_path", image.getPath()).commit();
        launchConnected();
        // With an ad set up, the close-panel button shows from the start.
        assertEquals(View.VISIBLE, view(R.id.button_close_panel).getVisibility());
        pos.sendMessage(ORDER);
        // An order brings up the ad in place of the main panel, with the image view shown and the
        // video view gone.
        waitFor(() -> view(R.id.panel_advertisement).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view(R.id.panel_main).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.ad_image_view).getVisibility());
        assertNotNull(((ImageView) view(R.id.ad_image_view)).getDrawable());
        assertEquals(View.GONE, view(R.id.ad_video_view).getVisibility());

        // Tapping the ad shows the order, and the close button goes back to the ad.
        click(view(R.id.panel_advertisement));
        assertEquals(View.VISIBLE, view(R.id.panel_main).getVisibility());
        assertEquals(View.GONE, view(R.id.panel_advertisement).getVisibility());
        click(view(R.id.button_close_panel));
        assertEquals(View.VISIBLE, view(R.id.panel_advertisement).getVisibility());
        assertEquals(View.GONE, view(R.id.panel_main).getVisibility());
    }

    @Test
    public void orderBringsUpVideoAdLoopingInPlayer() throws Exception {
        // Type 2 shows the video view. The player repeats everything and plays when ready, and
        // tapping the ad pauses it.
        prefs().edit().putBoolean("ad_enabled", true).putInt("ad_type", 2).putString("ad_path", "/sdcard/ad.mp4").commit();
        launchConnected();
        pos.sendMessage(ORDER);
        waitFor(() -> view(R.id.panel_advertisement).getVisibility() == View.VISIBLE);
        PlayerView video = activity.findViewById(R.id.ad_video_view);
        assertEquals(View.VISIBLE, video.getVisibility());
        assertEquals(View.GONE, view(R.id.ad_image_view).getVisibility());
        Player player = video.getPlayer();
        assertEquals(Player.REPEAT_MODE_ALL, player.getRepeatMode());
        assertTrue(player.getPlayWhenReady());
        click(view(R.id.panel_advertisement));
        assertFalse(player.getPlayWhenReady());
    }

    // Job 17
    @Test
    public void backAsksBeforeClosing() {
        launch();
        // Back first asks, and only the positive button finishes the activity.
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    // Job 18
    @Test
    public void boldTextUsesBoldFontAndOtherTextTheRegularOne() {
        launch();
        // assertSame depends on FontCache returning one Typeface per path: the bold one for the
        // shop name and the regular one for the version.
        assertSame(FontCache.loadTypeface(activity, "fonts/Quicksand-Bold.ttf"),
                ((TextView) view(R.id.text_shop_name)).getTypeface());
        assertSame(FontCache.loadTypeface(activity, "fonts/Quicksand-Regular.ttf"),
                ((TextView) view(R.id.text_version)).getTypeface());
    }
}

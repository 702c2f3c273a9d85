/*
 * Drives the settings screen under Robolectric on an 800x480 landscape screen and checks what it
 * saves to the shared preferences. Each test follows the screen's flow: a button opens a picker,
 * the picked file is padded to the target aspect ratio, and the crop screen finishes with a file
 * the settings screen stores. The tests check the stored path, the switch and the size of the
 * stored image. `settings` holds whichever settings screen was built last, and the helpers read
 * and drive it. The last test calls `ImageUtils.padToAspectRatio` directly to pin the padding rule
 * that the worked sizes rely on.
 */
package com.obsavik.sami.wifi_bt_display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Switch;
import android.widget.TextView;

import com.obsavik.sami.wifi_bt_display.ui.MainActivity;
import com.obsavik.sami.wifi_bt_display.ui.SettingsActivity;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class SettingsActivityTest extends DisplayTestSupport {

    private SettingsActivity settings;

    /**
     * Builds a fresh settings screen, replacing the one in `settings`. The storage permission is
     * granted before the build, so the screen sees it from its first click. Idling the main looper
     * lets work the screen posted while starting run before any assertion reads its views.
     */
    private SettingsActivity openSettings(boolean permitted) {
        if (permitted) {
            shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    private String settingsText(int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    /**
     * Writes a solid blue PNG to the cache directory, with only pixel (0,0) set to `corner`.
     * Padding samples that corner to fill the added margin, so tests choose its colour to check
     * the fill; a transparent corner comes out white.
     */
    private File image(int width, int height, int corner) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        bitmap.setPixel(0, 0, corner);
        File file = File.createTempFile("picked", ".png", context.getCacheDir());
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Delivers the picked file to the picker, then runs the crop screen it opens, as Android would. */
    private void pickAndCrop(int pickCode, int cropCode) throws IOException {
        ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(pickCode, pick.requestCode);
        shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(image(1000, 500, Color.RED))));
        waitFor(() -> shadowOf(settings).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult crop = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(cropCode, crop.requestCode);
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        shadowOf(settings).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
    }

    /**
     * Decodes the saved file, so a path that is missing or not an image makes `decodeFile` return
     * null and the test fails there.
     */
    private static void assertSize(String path, int width, int height) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        assertEquals(width, bitmap.getWidth());
        assertEquals(height, bitmap.getHeight());
    }

    // Job 13
    @Test
    public void settingsOpenFromMenuShowSizesSavedStateAndCloseWithUpArrow() {
        // The settings entry is reached through the main screen's popup menu, and the started
        // intent is checked and then reused to build the settings screen.
        launch();
        activity.findViewById(R.id.btn_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.settings));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), opened.getComponent().getClassName());

        // The preferences are committed after the intent is captured but before the screen is
        // built, so the screen must read them when it starts. The expected sizes follow from the
        // 800x480 screen; the advertisement size is 300 wide.
        prefs().edit().putString("bg_image", "/saved/bg.png").putBoolean("bg_image_enabled", true)
                .putString("ad_path", "/saved/ad.mp4").putBoolean("ad_enabled", false).commit();
        settings = Robolectric.buildActivity(SettingsActivity.class, opened).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Perfect fit: 800x480", settingsText(R.id.text_pref_background_dimen));
        assertEquals("Perfect fit: 300x480", settingsText(R.id.text_pref_advertisement_dimen));
        assertEquals("/saved/bg.png", settingsText(R.id.text_pref_background));
        assertTrue(((Switch) settings.findViewById(R.id.switch_pref_background)).isChecked());
        assertEquals("/saved/ad.mp4", settingsText(R.id.text_pref_advertisement));
        assertFalse(((Switch) settings.findViewById(R.id.switch_pref_advertisement)).isChecked());

        // The up arrow arrives as the `android.R.id.home` menu item, and handling it must finish
        // the screen.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
    }

    // Job 14
    @Test
    public void backgroundImageIsPaddedCroppedSavedAndShown() throws IOException {
        openSettings(true);
        click(settings.findViewById(R.id.button_pref_background));
        pickAndCrop(3111, 101);
        String background = prefs().getString("bg_image", null);
        assertTrue(prefs().getBoolean("bg_image_enabled", false));
        // 1000x500 padded to the screen's 800:480 is 1100x660, which the crop keeps whole.
        assertSize(background, 1100, 660);
        assertEquals(background, settingsText(R.id.text_pref_background));
        Switch toggle = settings.findViewById(R.id.switch_pref_background);
        assertTrue(toggle.isChecked());
        // Each click flips the switch, and the stored flag must follow it both ways.
        toggle.performClick();
        assertFalse(prefs().getBoolean("bg_image_enabled", true));
        toggle.performClick();
        assertTrue(prefs().getBoolean("bg_image_enabled", false));

        // The main screen is launched again and must now show the saved background; its 1100 width
        // shows that the padded file was used.
        launch();
        BitmapDrawable shown = (BitmapDrawable) ((ImageView) activity.findViewById(R.id.img_background)).getDrawable();
        assertEquals(1100, shown.getBitmap().getWidth());
    }

    // Job 15
    @Test
    public void advertisementImageIsCroppedToThePanelAndVideoSavedAsIs() throws IOException {
        openSettings(true);
        click(settings.findViewById(R.id.button_pref_advertisement));
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the choice dialog is the image kind, which goes through pick code 3111 and
        // crop code 100 and stores `ad_type` 1.
        choice.getListView().performItemClick(null, 1, 1);
        pickAndCrop(3111, 100);
        assertEquals(1, prefs().getInt("ad_type", -1));
        assertTrue(prefs().getBoolean("ad_enabled", false));
        // 1000x500 padded to the panel's 300:480 is 1100x1760.
        assertSize(prefs().getString("ad_path", null), 1100, 1760);
        Switch toggle = settings.findViewById(R.id.switch_pref_advertisement);
        toggle.performClick();
        assertFalse(prefs().getBoolean("ad_enabled", true));
        toggle.performClick();
        assertTrue(prefs().getBoolean("ad_enabled", false));

        click(settings.findViewById(R.id.button_pref_advertisement));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(5333, pick.requestCode);
        File video = File.createTempFile("advert", ".mp4", context.getCacheDir());
        shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        // The saved video is not ready when `receiveResult` returns, so the test polls for
        // `ad_type` to become 2 before reading the path.
        waitFor(() -> prefs().getInt("ad_type", -1) == 2);
        assertNotNull(prefs().getString("ad_path", null));
        assertEquals(prefs().getString("ad_path", null), settingsText(R.id.text_pref_advertisement));

        // The background switch, on with no background saved, picks a background, not an ad.
        String advertisement = prefs().getString("ad_path", null);
        // The switch is used here instead of the button, and the crop code 101 and an unchanged
        // `ad_path` show that the flow was routed as a background.
        click(settings.findViewById(R.id.switch_pref_background));
        pickAndCrop(3111, 101);
        assertSize(prefs().getString("bg_image", null), 1100, 660);
        assertEquals(advertisement, prefs().getString("ad_path", null));
    }

    @Test
    public void advertisementImagePickedWhileTheScreenWasRebuiltStaysAnAdvertisement() throws IOException {
        openSettings(true);
        click(settings.findViewById(R.id.button_pref_advertisement));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        openSettings(true);
        pickAndCrop(3111, 100);
        assertEquals(1, prefs().getInt("ad_type", -1));
        assertFalse(prefs().contains("bg_image"));
    }

    /** A gallery entry with no file behind it: no rows and no data column. */
    public static class PathlessImages extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor has no rows and no `_data` column, so no file path can be read from it
            // for the picked URI.
            return new MatrixCursor(new String[]{"_display_name"});
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void pickedImageWithoutAFileIsRefused() {
        Robolectric.setupContentProvider(PathlessImages.class, "gallery.test");
        openSettings(true);
        click(settings.findViewById(R.id.button_pref_background));
        ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
        shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery.test/5")));
        // The refusal is shown as a toast that may come after the result is handled, so the test
        // waits for its text and then checks that nothing was saved.
        waitFor(() -> "Cannot open image".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(prefs().contains("bg_image"));
    }

    // Job 16
    @Test
    public void storagePermissionIsAskedAndTheWaitingPickGoesOn() {
        openSettings(false);
        click(settings.findViewById(R.id.button_pref_background));
        ShadowActivity.PermissionsRequest request = shadowOf(settings).getLastRequestedPermission();
        // The permission request uses code 1, and Robolectric also records it as a started
        // activity with code 1. So the next started activity is the request, and the picker with
        // 3111 may only start once the grant reaches `onRequestPermissionsResult`.
        assertEquals(1, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        assertEquals(1, shadowOf(settings).getNextStartedActivityForResult().requestCode);
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        settings.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(3111, shadowOf(settings).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void paddingKeepsTheImageAndFillsWithItsCornerColour() throws IOException {
        // At ratio 1.0, 1000x500 grows to 1100x1100, which places the image at (50, 300). So
        // (10,10) lies in the red-filled margin and (60,310) lies inside the blue image.
        String wide = ImageUtils.padToAspectRatio(context, image(1000, 500, Color.RED).getPath(), 1.0f);
        Bitmap padded = BitmapFactory.decodeFile(wide);
        assertEquals(1100, padded.getWidth());
        assertEquals(1100, padded.getHeight());
        assertEquals(Color.RED, padded.getPixel(10, 10));
        assertEquals(Color.BLUE, padded.getPixel(60, 310));

        // For the tall image the roles swap: the image sits at (300, 50), so (310,60) is blue. The
        // transparent corner fills the margin with white.
        Bitmap tall = BitmapFactory.decodeFile(ImageUtils.padToAspectRatio(context, image(500, 1000, Color.TRANSPARENT).getPath(), 1.0f));
        assertEquals(1100, tall.getWidth());
        assertEquals(Color.WHITE, tall.getPixel(10, 10));
        assertEquals(Color.BLUE, tall.getPixel(310, 60));

        String square = image(400, 400, Color.RED).getPath();
        // An image already at the ratio is not rewritten, and the same path string comes back.
        assertSame(square, ImageUtils.padToAspectRatio(context, square, 1.0f));
    }
}

/*
 * Lets the user choose a custom background image and an advertisement, which can be either a video
 * or an image. The choices are stored in the "my_pref" SharedPreferences, and switches turn each
 * feature on or off. A button click first passes a storage-permission check, then opens a picker.
 * The picker callback resolves the chosen file's path. For images, the callback pads the file to
 * an aspect ratio taken from the screen and starts a crop screen with request code 101
 * (background) or 100 (advertisement). onActivityResult stores the cropped path and the flags, and
 * refreshSettings() copies the stored state back into the labels and switches. The static
 * pickingAdImage flag records which image callback is active, so that the right one is attached
 * when the picker's result comes back, also to a rebuilt screen.
 */
package com.obsavik.sami.wifi_bt_display.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.kbeanie.multipicker.api.ImagePicker;
import com.kbeanie.multipicker.api.Picker;
import com.kbeanie.multipicker.api.VideoPicker;
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.callbacks.VideoPickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenImage;
import com.kbeanie.multipicker.api.entity.ChosenVideo;
import com.obsavik.sami.wifi_bt_display.ImageUtils;
import com.obsavik.sami.wifi_bt_display.R;
import com.obsavik.sami.wifi_bt_display.model.DisplayConstants;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.IOException;
import java.util.List;

public class SettingsActivity extends AppCompatActivity {

    /**
     * The root view's measured width sets the target width for both background and advertisement
     * images.
     */
    @BindView(R.id.root)
    View root;

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.text_pref_background)
    TextView textPrefBackground;
    @BindView(R.id.text_pref_background_dimen)
    TextView textPrefBackgroundDimen;

    @BindView(R.id.switch_pref_background)
    Switch switchPrefBackground;

    @BindView(R.id.switch_pref_advertisement)
    Switch switchPrefAdvertisement;
    @BindView(R.id.text_pref_advertisement)
    TextView textPrefAdvertisement;
    @BindView(R.id.text_pref_advertisement_dimen)
    TextView textPrefAdvertisementDimen;

    /**
     * Holds the "my_pref" store, which uses the keys bg_image, bg_image_enabled, ad_path, ad_type
     * and ad_enabled; it is opened in onCreate before any listener can fire.
     */
    private SharedPreferences preferences;
    /**
     * One image picker is shared by both image flows; whichever callback is registered at the
     * moment decides where the chosen image goes.
     */
    private ImagePicker imagePicker;
    private ImagePickerCallback backgroundImageCallback;
    private ImagePickerCallback advertisementImageCallback;
    private VideoPicker videoPicker;
    private VideoPickerCallback videoCallback;

    /**
     * It is static, so it outlives this activity instance for as long as the process lives.
     * onActivityResult relies on it to choose the callback before it hands the picker its
     * result.
     */
    private static boolean pickingAdImage = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // setContentView must run before ButterKnife.bind; otherwise the lookups would not find
        // the annotated views.
        ButterKnife.bind(this);

        preferences = getSharedPreferences(DisplayConstants.Pref_name, MODE_PRIVATE);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The pickers must exist before the switch listener below, because turning the background
        // switch on can call imagePicker.pickImage() right away.
        setupPickers();

        // When the switch is turned on and no image is saved yet, nothing is written here. Instead
        // the pick-and-crop flow runs, and its result (request code 101) stores the path with
        // bg_image_enabled set to true. If permission is missing, request code 1 makes
        // onRequestPermissionsResult start the picker once it is granted.
        switchPrefBackground.setOnCheckedChangeListener((compoundButton, checked) -> {
            if (checked && !preferences.contains(DisplayConstants.Pref_Bg_Image_Key)) {
                // no background image saved yet, so let the user pick one first
                onClickPrefBackground();
            } else {
                // Any other change (turning it off, or on with an image already saved) just stores
                // the new state.
                preferences.edit().putBoolean(DisplayConstants.Pref_Bg_Image_Enabled_Key, checked).apply();
            }
        });

        // Only the flag is written here; refreshSettings() still shows the switch as off while
        // ad_path is empty.
        switchPrefAdvertisement.setOnCheckedChangeListener((compoundButton, checked) -> {
            preferences.edit().putBoolean(DisplayConstants.Pref_Ad_Enabled_Key, checked).apply();
        });

        // Show the recommended image sizes once the layout has been measured
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener first makes the calculation run once, on the first layout,
                // instead of on every later layout pass.
                root.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // Get current screen size
                Display display = getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);

                // The width comes from the laid-out root and the height from the display. For
                // example, a root 1920 wide on a 1920x1080 display gives "1920x1080" for the
                // background and 1920 * 0.375 = 720, that is "720x1080", for the advertisement.
                int displayWidth = root.getWidth();
                int advertisementWidth = (int) (root.getWidth() * 0.375);
                int displayHeight = size.y;

                String dimen = String.valueOf(displayWidth) + "x" + String.valueOf(displayHeight);
                textPrefBackgroundDimen.setText(getString(R.string.perfect_fit, dimen));

                dimen = String.valueOf(advertisementWidth) + "x" + String.valueOf(displayHeight);
                textPrefAdvertisementDimen.setText(getString(R.string.perfect_fit, dimen));
            }
        });
    }

    /**
     * Creates both pickers and all three callbacks and registers the background image callback by
     * default. The advertisement image callback is attached only by showAdTypeDialog (and for its
     * result), and each background pick reattaches the background one.
     */
    private void setupPickers() {
        imagePicker = new ImagePicker(this);
        backgroundImageCallback = new ImagePickerCallback() {
            @Override
            public void onImagesChosen(List<ChosenImage> images) {
                // Only the first chosen image is used; paths with a content scheme are turned into
                // file paths through getFilePathFromUri.
                String path = images.get(0).getOriginalPath();
                if (path.startsWith("content")) {
                    path = getFilePathFromUri(SettingsActivity.this, Uri.parse(path));
                }
                Log.d("IMAGE", "Path: " + path);
                Log.d("IMAGE", "Query URI: " + images.get(0).getQueryUri());

                if(path != null) {
                    // Get current screen size
                    Display display = getWindowManager().getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    int displayWidth = root.getWidth();
                    int displayHeight = size.y;
                    // The aspect ratio matches the full background size; for a 1920-wide root and
                    // a 1080-high display it is 1920 / 1080 ≈ 1.78.
                    float aspectRatio = (float) root.getWidth() / (float) size.y;
                    try {
                        // padToAspectRatio returns the path of the padded image. If it throws
                        // IOException or runs out of memory, path keeps the picked file and the
                        // crop below still starts with that file.
                        path = ImageUtils.padToAspectRatio(SettingsActivity.this, path, aspectRatio);
                    } catch (IOException e) {
                        Log.e("IMAGE", e.getMessage(), e);
                    } catch (OutOfMemoryError error) {
                        Log.e("IMAGE", error.getMessage(), error);
                    }

                    // The URI should have a "file://" prefix
                    startActivityForResult(createCropIntent(Uri.parse("file://" + path), displayWidth, displayHeight), 101);
                } else {
                    Toast.makeText(SettingsActivity.this, "Cannot open image", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(String s) {
                Toast.makeText(SettingsActivity.this, s, Toast.LENGTH_SHORT).show();
            }
        };
        imagePicker.setImagePickerCallback(backgroundImageCallback);

        advertisementImageCallback = new ImagePickerCallback() {
            @Override
            public void onImagesChosen(List<ChosenImage> images) {
                String path = images.get(0).getOriginalPath();
                if (path.startsWith("content")) {
                    path = getFilePathFromUri(SettingsActivity.this, Uri.parse(path));
                }
                Log.d("IMAGE", "Path: " + path);
                Log.d("IMAGE", "Query URI: " + images.get(0).getQueryUri());

                if(path != null) {
                    // Get current screen size
                    Display display = getWindowManager().getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    // The advertisement target is 0.375 of the root width at full display height;
                    // for example 1920 wide and 1080 high gives 720x1080, a ratio of about 0.667.
                    // The crop result comes back with request code 100 rather than 101.
                    int adWidth = (int)(root.getWidth() * 0.375);
                    int adHeight = size.y;
                    float aspectRatio = (float) adWidth / (float) size.y;
                    try {
                        path = ImageUtils.padToAspectRatio(SettingsActivity.this, path, aspectRatio);
                    } catch (IOException e) {
                        Log.e("IMAGE", e.getMessage(), e);
                    } catch (OutOfMemoryError error) {
                        Log.e("IMAGE", error.getMessage(), error);
                    }

                    // The URI should have a "file://" prefix
                    startActivityForResult(createCropIntent(Uri.parse("file://" + path), adWidth, adHeight), 100);
                } else {
                    Toast.makeText(SettingsActivity.this, "Cannot open image", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(String s) {
                Toast.makeText(SettingsActivity.this, s, Toast.LENGTH_SHORT).show();
            }
        };

        // Unlike the image picker, the video picker has a single callback, which is registered
        // once below.
        videoPicker = new VideoPicker(this);
        videoCallback = new VideoPickerCallback() {
            @Override
            public void onVideosChosen(List<ChosenVideo> list) {
                // The resolved path only decides between saving and the "Cannot open video" toast.
                // The value written to ad_path is getOriginalPath() as the picker returned it.
                String path = list.get(0).getOriginalPath();
                if (path.startsWith("content")) {
                    path = getFilePathFromUri(SettingsActivity.this, Uri.parse(path));
                }

                if (path != null) {
                    // A video advertisement is stored with ad_type 2 and switched on at once, with
                    // no crop step; refreshSettings() then shows the new path.
                    preferences.edit()
                            .putString(DisplayConstants.Pref_Ad_Key, list.get(0).getOriginalPath())
                            .putBoolean(DisplayConstants.Pref_Ad_Enabled_Key, true)
                            .putInt(DisplayConstants.Pref_Ad_Type_Key, DisplayConstants.AD_TYPE_VIDEO)
                            .apply();
                    refreshSettings();
                } else {
                    Toast.makeText(SettingsActivity.this, "Cannot open video", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(String s) {
                Toast.makeText(SettingsActivity.this, s, Toast.LENGTH_SHORT).show();
            }
        };
        videoPicker.setVideoPickerCallback(videoCallback);
    }

    /**
     * Rebuilds the labels and switches from preferences; onResume and each successful pick call
     * it. A switch is checked only when its enabled flag is true and its path is non-empty. For
     * example, bg_image_enabled true with no bg_image leaves it unchecked. setChecked fires the
     * listeners from onCreate when the state changes, so these calls can write the flags back to
     * preferences.
     */
    private void refreshSettings() {
        boolean bgImageEnabled = preferences.getBoolean(DisplayConstants.Pref_Bg_Image_Enabled_Key, false);
        String bgImagePath = preferences.getString(DisplayConstants.Pref_Bg_Image_Key, null);
        boolean adEnabled = preferences.getBoolean(DisplayConstants.Pref_Ad_Enabled_Key, false);
        String adPath = preferences.getString(DisplayConstants.Pref_Ad_Key, null);

        if (TextUtils.isEmpty(bgImagePath)) {
            textPrefBackground.setText("Select custom background image");
        } else {
            textPrefBackground.setText(bgImagePath);
        }

        switchPrefBackground.setChecked(bgImageEnabled && !TextUtils.isEmpty(bgImagePath));

        if (TextUtils.isEmpty(adPath)) {
            textPrefAdvertisement.setText("Select advertisement");
        } else {
            textPrefAdvertisement.setText(adPath);
        }

        switchPrefAdvertisement.setChecked(adEnabled && !TextUtils.isEmpty(adPath));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen instead of going to a parent activity.
        if(item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Request code 1 makes a permission grant start the image picker. The flag and the callback
     * are reset here because the advertisement flow may have left the advertisement callback
     * attached. The background switch and the permission grant pick through here too.
     */
    @OnClick(R.id.button_pref_background)
    public void onClickPrefBackground() {
        if (checkStoragePermission(true, 1)) {
            pickingAdImage = false;
            imagePicker.setImagePickerCallback(backgroundImageCallback);
            imagePicker.pickImage();
        }
    }

    /**
     * Request code 2 makes a permission grant reopen the ad-type dialog rather than start a
     * picker.
     */
    @OnClick(R.id.button_pref_advertisement)
    public void onClickPrefAdvertisement() {
        if (checkStoragePermission(true, 2)) {
            showAdTypeDialog();
        }
    }

    /**
     * The item index follows the order of R.array.advertisement_options: 0 starts the video
     * picker, and 1 switches the shared image picker to the advertisement callback and marks
     * pickingAdImage before picking.
     */
    public void showAdTypeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.select_ad_type);
        builder.setItems(R.array.advertisement_options, (dialog, which) -> {
            switch (which) {
                case 0:
                    // Video Ad
                    videoPicker.pickVideo();
                    break;
                case 1:
                    // Image Ad
                    pickingAdImage = true;
                    imagePicker.setImagePickerCallback(advertisementImageCallback);
                    imagePicker.pickImage();
                    break;
            }
        });
        builder.setNegativeButton(R.string.cancel, (dialogInterface, i) -> dialogInterface.dismiss());
        builder.show();
    }

    // Resolves a content URI to a file path through its data column
    private static String getFilePathFromUri(Context context, Uri uri) {
        String[] proj = { MediaStore.Images.Media.DATA };
        String result;
        Cursor cursor = context.getContentResolver().query(uri, proj, null, null,
                null);
        // With no cursor, the URI's own path is returned. Otherwise the DATA column of the first
        // row is read, or null without such a row or column, and the cursor is closed.
        if (cursor == null) {
            result = uri.getPath();
        } else {
            int idx = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            result = cursor.moveToFirst() && idx >= 0 ? cursor.getString(idx) : null;
            cursor.close();
        }

        return result;
    }

    /**
     * Only RESULT_OK is handled, so a cancelled pick or crop leaves preferences unchanged. Codes
     * 3111 and 5333 hand the picker's result back to the picker, which then calls the registered
     * callback; codes 101 and 100 carry the cropped image.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode == RESULT_OK) {
            switch (requestCode) {
                case Picker.PICK_IMAGE_DEVICE:
                    // The activity may have been recreated while the picker was open, and onCreate
                    // attached the background callback. The static pickingAdImage chooses which
                    // image callback to attach before submit.
                    if(imagePicker == null) {
                        imagePicker = new ImagePicker(this);
                    }
                    imagePicker.setImagePickerCallback(pickingAdImage ? advertisementImageCallback : backgroundImageCallback);
                    imagePicker.submit(data);
                    break;
                case 101: {
                    // Background image selected and cropped!
                    CropImage.ActivityResult result = CropImage.getActivityResult(data);
                    // The cropped file, not the original, becomes bg_image, and the background is
                    // switched on at once.
                    Log.d("SettingsActivity", "Cropped image path: " + result.getUri().getPath());
                    preferences.edit()
                            .putString(DisplayConstants.Pref_Bg_Image_Key, result.getUri().getPath())
                            .putBoolean(DisplayConstants.Pref_Bg_Image_Enabled_Key, true)
                            .apply();
                    refreshSettings();
                    break;
                }
                case Picker.PICK_VIDEO_DEVICE:
                    if(videoPicker == null) {
                        videoPicker = new VideoPicker(this);
                        videoPicker.setVideoPickerCallback(videoCallback);
                    }
                    videoPicker.submit(data);
                    break;
                case 100: {
                    // Ad image selected and cropped!
                    CropImage.ActivityResult result = CropImage.getActivityResult(data);
                    // A cropped advertisement image is stored with ad_type 1, where a video is
                    // stored with 2, and is switched on.
                    Log.d("SettingsActivity", "Cropped image path: " + result.getUri().getPath());
                    preferences.edit()
                            .putString(DisplayConstants.Pref_Ad_Key, result.getUri().getPath())
                            .putInt(DisplayConstants.Pref_Ad_Type_Key, DisplayConstants.AD_TYPE_IMAGE)
                            .putBoolean(DisplayConstants.Pref_Ad_Enabled_Key, true)
                            .apply();
                    refreshSettings();
                    break;
                }
            }
        }
    }

    /**
     * Returns true only when the storage permission is already granted. When requestPermission is
     * true, it asks for the permission and still returns false, so the caller's action is resumed
     * later in onRequestPermissionsResult using the requestCode passed here.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private boolean checkStoragePermission(boolean requestPermission, int requestCode) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Log.d("Permissions", "Permissions needed");
            if (requestPermission) {
                Log.d("Permissions", "Permissions request");
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            return false;
        } else {
            Log.d("Permissions", "Permissions OK");
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The permission is checked again instead of reading grantResults, with requestPermission
        // false so that a refusal does not ask again. Code 1 picks a background image, and code 2
        // reopens the dialog.
        if(checkStoragePermission(false, 1)) {
            if(requestCode == 1) {
                onClickPrefBackground();
            } else if(requestCode == 2) {
                showAdTypeDialog();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This also runs when the screen comes back from a picker or crop activity, so the labels
        // always reflect the stored state.
        refreshSettings();
    }

    /**
     * Returns an intent for the crop activity with the given image URI.
     */
    private Intent createCropIntent(Uri uri, int width, int height) {
        CropImage.ActivityBuilder builder = CropImage.activity(uri);

        builder.setCropShape(CropImageView.CropShape.RECTANGLE);

        // NOTE: ratio is set as width/height to crop to current screen size
        builder.setAspectRatio(width, height);

        // Always show the guidelines
        builder.setGuidelines(CropImageView.Guidelines.ON);

        builder.setBackgroundColor(Color.GRAY);

        // The caller starts this intent with request code 101 or 100, which onActivityResult uses
        // to tell the background from the advertisement result.
        return builder.getIntent(this);
    }
}

/*
 * Stand-in for the image-crop library's CropImage, which no registry here serves. Written from
 * SettingsActivity's calls only: a builder for the crop screen's intent, and the result it returns.
 */
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;

public final class CropImage {

    static final String EXTRA_SOURCE = "crop_source";
    static final String EXTRA_ASPECT_X = "crop_aspect_x";
    static final String EXTRA_ASPECT_Y = "crop_aspect_y";
    static final String EXTRA_BACKGROUND_COLOR = "crop_background_color";
    static final String EXTRA_RESULT = "crop_result";

    private CropImage() {
    }

    public static ActivityBuilder activity(Uri source) {
        return new ActivityBuilder(source);
    }

    /**
     * The result that {@link CropImageActivity} finished with, or null when there is none.
     */
    public static ActivityResult getActivityResult(Intent data) {
        Uri uri = data == null ? null : (Uri) data.getParcelableExtra(EXTRA_RESULT);
        return uri == null ? null : new ActivityResult(uri);
    }

    public static final class ActivityBuilder {
        private final Intent options = new Intent();

        ActivityBuilder(Uri source) {
            options.putExtra(EXTRA_SOURCE, source);
            options.putExtra(EXTRA_BACKGROUND_COLOR, Color.BLACK);
        }

        /** The crop is always a rectangle, the one shape there is. */
        public ActivityBuilder setCropShape(CropImageView.CropShape shape) {
            return this;
        }

        /**
         * The crop keeps this width-to-height ratio.
         */
        public ActivityBuilder setAspectRatio(int aspectRatioX, int aspectRatioY) {
            options.putExtra(EXTRA_ASPECT_X, aspectRatioX);
            options.putExtra(EXTRA_ASPECT_Y, aspectRatioY);
            return this;
        }

        /** The crop screen has no crop window, so there are no guidelines to draw. */
        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            return this;
        }

        /**
         * The colour behind the image on the crop screen.
         */
        public ActivityBuilder setBackgroundColor(int color) {
            options.putExtra(EXTRA_BACKGROUND_COLOR, color);
            return this;
        }

        public Intent getIntent(Context context) {
            return new Intent(options).setClass(context, CropImageActivity.class);
        }
    }

    public static final class ActivityResult {
        private final Uri uri;

        ActivityResult(Uri uri) {
            this.uri = uri;
        }

        /**
         * The cropped image's file.
         */
        public Uri getUri() {
            return uri;
        }
    }
}

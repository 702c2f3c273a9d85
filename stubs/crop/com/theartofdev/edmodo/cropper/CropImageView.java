/*
 * Stand-in for the image-crop library's CropImageView: only the option values that
 * SettingsActivity passes to CropImage.ActivityBuilder.
 */
package com.theartofdev.edmodo.cropper;

public final class CropImageView {

    private CropImageView() {
    }

    public enum CropShape {
        RECTANGLE
    }

    public enum Guidelines {
        ON
    }
}

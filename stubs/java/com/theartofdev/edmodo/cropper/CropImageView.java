// Stand-in for Android Image Cropper's CropImageView (com.theartofdev.edmodo.cropper, not the real library):
// only the guideline setting the app passes; the stand-in crop screen shows no guidelines.
package com.theartofdev.edmodo.cropper;

public final class CropImageView {
    private CropImageView() {
    }

    public enum Guidelines {
        ON
    }
}

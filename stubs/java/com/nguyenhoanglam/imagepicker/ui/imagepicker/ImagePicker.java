// Stand-in for the ImagePicker library's builder (com.nguyenhoanglam.imagepicker, not the real library): only
// the setters the app calls. The look (colours, titles, folders, camera) is left to the system's picker;
// multiple mode, the maximum count, the save folder and the request code are kept.
package com.nguyenhoanglam.imagepicker.ui.imagepicker;

import android.app.Activity;
import android.content.Intent;

/**
 * Keeps the multiple mode, maximum count, save folder and request code, and start() passes the
 * first three as extras to ImagePickerActivity, launched for a result under that code.
 * setCameraOnly(true) still opens the image chooser in this stub, where the library takes a photo
 * with the camera.
 */
public class ImagePicker {
    public static final String EXTRA_IMAGES = "ImagePickerImages";
    static final String EXTRA_MULTIPLE = "ImagePickerMultiple";
    static final String EXTRA_MAX_SIZE = "ImagePickerMaxSize";
    static final String EXTRA_SAVE_PATH = "ImagePickerSavePath";

    private final Activity activity;
    private boolean multipleMode = true;
    private int maxSize = Integer.MAX_VALUE;
    private String savePath = "ImagePicker";
    private int requestCode = 100;

    private ImagePicker(Activity activity) {
        this.activity = activity;
    }

    public static ImagePicker with(Activity activity) {
        return new ImagePicker(activity);
    }

    public ImagePicker setToolbarColor(String color) {
        return this;
    }

    public ImagePicker setStatusBarColor(String color) {
        return this;
    }

    public ImagePicker setToolbarTextColor(String color) {
        return this;
    }

    public ImagePicker setToolbarIconColor(String color) {
        return this;
    }

    public ImagePicker setProgressBarColor(String color) {
        return this;
    }

    public ImagePicker setBackgroundColor(String color) {
        return this;
    }

    public ImagePicker setCameraOnly(boolean cameraOnly) {
        return this;
    }

    public ImagePicker setMultipleMode(boolean multipleMode) {
        this.multipleMode = multipleMode;
        return this;
    }

    public ImagePicker setFolderMode(boolean folderMode) {
        return this;
    }

    public ImagePicker setShowCamera(boolean showCamera) {
        return this;
    }

    public ImagePicker setFolderTitle(String title) {
        return this;
    }

    public ImagePicker setImageTitle(String title) {
        return this;
    }

    public ImagePicker setDoneTitle(String title) {
        return this;
    }

    public ImagePicker setLimitMessage(String message) {
        return this;
    }

    public ImagePicker setMaxSize(int maxSize) {
        this.maxSize = maxSize;
        return this;
    }

    public ImagePicker setSavePath(String savePath) {
        this.savePath = savePath;
        return this;
    }

    public ImagePicker setAlwaysShowDoneButton(boolean show) {
        return this;
    }

    public ImagePicker setRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public ImagePicker setKeepScreenOn(boolean keepScreenOn) {
        return this;
    }

    public void start() {
        Intent intent = new Intent(activity, ImagePickerActivity.class);
        intent.putExtra(EXTRA_MULTIPLE, multipleMode);
        intent.putExtra(EXTRA_MAX_SIZE, maxSize);
        intent.putExtra(EXTRA_SAVE_PATH, savePath);
        activity.startActivityForResult(intent, requestCode);
    }
}

package com.shz.imagepicker.imagepicker;

import android.app.Activity;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.shz.imagepicker.imagepicker.model.GalleryPicker;
import com.shz.imagepicker.imagepicker.model.PickedImage;
import com.shz.imagepicker.imagepicker.model.PickedResult;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Locale;

/**
 * Stand-in for the image picker library (the device's gallery and camera aren't available here):
 * launch answers, on the main looper, the newest image in the device's Pictures folder (Single),
 * Empty when there is none, or Error when the folder can't be read. There is no picking screen,
 * so the builder's gallery, camera and selection options change nothing.
 */
public final class ImagePicker {
    private final ImagePickerCallback callback;

    private ImagePicker(ImagePickerCallback callback) {
        this.callback = callback;
    }

    public void launch(Activity activity) {
        PickedResult result;
        try {
            File newest = newestImage(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES));
            result = newest == null
                    ? new PickedResult.Empty()
                    : new PickedResult.Single(new PickedImage(newest));
        } catch (RuntimeException e) {
            result = new PickedResult.Error(e);
        }
        PickedResult answer = result;
        new Handler(Looper.getMainLooper()).post(() -> callback.onImagesPicked(answer));
    }

    /** The most recently modified image file directly in the folder, or null. */
    private static File newestImage(File folder) {
        if (folder == null || !folder.exists()) {
            return null;
        }
        File[] files = folder.listFiles();
        if (files == null) {
            throw new UncheckedIOException(new IOException("Cannot list " + folder));
        }
        File newest = null;
        for (File file : files) {
            if (file.isFile() && isImage(file.getName())
                    && (newest == null || file.lastModified() > newest.lastModified())) {
                newest = file;
            }
        }
        return newest;
    }

    private static boolean isImage(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        return lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png")
                || lower.endsWith(".gif") || lower.endsWith(".webp");
    }

    public static final class Builder {
        private final ImagePickerCallback callback;

        public Builder(String authority, ImagePickerCallback callback) {
            this.callback = callback;
        }

        public Builder useGallery(boolean useGallery) {
            return this;
        }

        public Builder useCamera(boolean useCamera) {
            return this;
        }

        public Builder multipleSelection(boolean multipleSelection) {
            return this;
        }

        public Builder galleryPicker(GalleryPicker galleryPicker) {
            return this;
        }

        public ImagePicker build() {
            return new ImagePicker(callback);
        }
    }
}

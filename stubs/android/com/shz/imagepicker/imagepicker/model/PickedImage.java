package com.shz.imagepicker.imagepicker.model;

import java.io.File;

/**
 * Stand-in for the image picker library's PickedImage (the library isn't served here): the file
 * of one picked image.
 */
public final class PickedImage {
    private final File file;

    public PickedImage(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}

package com.shz.imagepicker.imagepicker.model;

/**
 * Stand-in for the image picker library's GalleryPicker (the library isn't served here): which
 * gallery to open. The stand-in has no gallery screen, so the choice changes nothing.
 */
public enum GalleryPicker {
    NATIVE
}

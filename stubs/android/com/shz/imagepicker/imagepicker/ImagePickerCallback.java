package com.shz.imagepicker.imagepicker;

import com.shz.imagepicker.imagepicker.model.PickedResult;

/**
 * Stand-in for the image picker library's callback (the library isn't served here): receives
 * the result of ImagePicker.launch.
 */
public interface ImagePickerCallback {
    void onImagesPicked(PickedResult result);
}

package com.shz.imagepicker.imagepicker.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the image picker library's PickedResult (the library isn't served here): the
 * answer of a pick, either nothing (Empty), a failure (Error), one image (Single) or several
 * (Multiple).
 */
public abstract class PickedResult {
    private PickedResult() {
    }

    public static final class Empty extends PickedResult {
    }

    public static final class Error extends PickedResult {
        private final Throwable error;

        public Error(Throwable error) {
            this.error = error;
        }

        public Throwable getError() {
            return error;
        }
    }

    public static final class Single extends PickedResult {
        private final PickedImage image;

        public Single(PickedImage image) {
            this.image = image;
        }

        public PickedImage getImage() {
            return image;
        }
    }

    public static final class Multiple extends PickedResult {
        private final List<PickedImage> images;

        public Multiple(List<PickedImage> images) {
            this.images = Collections.unmodifiableList(new ArrayList<>(images));
        }

        public List<PickedImage> getImages() {
            return images;
        }
    }
}

package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' AdRequest (the Mobile Ads SDK isn't served here): an empty
 * request; the stand-in ads never go to the network.
 */
public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}

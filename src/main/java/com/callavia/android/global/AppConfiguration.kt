package com.callavia.android.global

import com.callavia.android.utilities.Configuration

/**
 * The ad units of the configuration, and how many articles open between interstitials.
 */
object AppConfiguration {
    val bannerAdUnit: String
        get() = Configuration.getAds().banner_unit

    val interstitialAdUnit: String
        get() = Configuration.getAds().interstitial_unit

    val interstitialAdInterval: Int
        get() = Configuration.getAds().interstitial_interval
}

package com.callavia.android.utilities

import com.callavia.android.databinding.LayoutAdBinding
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView

/**
 * Wraps an article body so it fits the screen's width: a viewport and media no wider than it.
 */
fun applyHtmlFullWidth(html: String): String =
    "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">" +
        "<style>body{margin:0;padding:0 12px;word-wrap:break-word}img,video,iframe,table{max-width:100%;height:auto}</style>" +
        "</head><body>$html</body></html>"

/** Shows a banner of the ad unit in the ad area, once. */
fun LayoutAdBinding.showBannerAd(adUnit: String) {
    if (adContainer.childCount > 0) return
    val adView = AdView(root.context)
    adView.setAdUnitId(adUnit)
    adContainer.addView(adView)
    adView.loadAd(AdRequest.Builder().build())
}

/*
 * Renders an article's HTML content in a scrollable web view after applying the full-width
 * adjustment.
 */
package com.callavia.android.articledetail.viewholders

import com.callavia.android.models.Article
import com.callavia.android.customviews.ScrollableWebView
import com.callavia.android.utilities.applyHtmlFullWidth

fun loadArticleHtml(view: ScrollableWebView, article: Article) {
    // Relative links and asset paths inside the article HTML resolve against this base URL.
    view.loadDataWithBaseURL(
        "https://news-publisher.example/",
        applyHtmlFullWidth(article.contentAsString),
        "text/html",
        "UTF-8",
        ""
    )
}

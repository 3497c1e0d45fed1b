/*
 * Backs the article screen with LiveData: a loading flag, an error message, the parsed article,
 * the items to lay out and the text size. loadArticle first makes sure the access rules are held,
 * fetching them if they are not, then requests the article. Every network outcome clears the
 * loading flag. A success parses the JSON into an Article and builds the headline, optional video
 * and body items. A failure sets the error until consumeError clears it.
 */
package com.callavia.android.articledetail

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.callavia.android.db.Prefs
import com.callavia.android.models.Article
import com.callavia.android.services.APIService
import com.callavia.android.utilities.AccessControl
import com.loopj.android.http.JsonHttpResponseHandler
import cz.msebera.android.httpclient.Header
import org.json.JSONObject

/**
 * One item the article screen lays out.
 */
sealed class ArticleContent {
    class Headline(val article: Article) : ArticleContent()
    class Video(val url: String) : ArticleContent()
    class Body(val article: Article) : ArticleContent()
}

/**
 * Loads one article from the webservice (with the access rules, the first time) for the article
 * screen.
 */
class ArticleDetailViewModel : ViewModel() {
    private val loading = MutableLiveData<Boolean>()
    private val error = MutableLiveData<String?>()
    private val loadedArticle = MutableLiveData<Article>()
    private val contents = MutableLiveData<List<ArticleContent>>()
    /**
     * Starts from the stored setting. updateTextSize changes only this in-memory value, not Prefs.
     */
    private val size = MutableLiveData(Prefs.getFontValue())

    val isLoading: LiveData<Boolean> = loading
    val errorMessage: LiveData<String?> = error
    val article: LiveData<Article> = loadedArticle
    val articleContents: LiveData<List<ArticleContent>> = contents
    /** The body's text size in percent. */
    val textSize: LiveData<Int> = size

    fun loadArticle(id: String) {
        loading.value = true
        // When rules are held, the article is requested at once. Otherwise the rules request runs
        // first, and the article is requested only from its success.
        if (AccessControl.hasRules()) {
            requestArticle(id)
        } else {
            APIService.getRules(object : JsonHttpResponseHandler() {
                override fun onSuccess(statusCode: Int, headers: Array<Header>?, response: JSONObject) {
                    AccessControl.setRules(response)
                    requestArticle(id)
                }

                // Without the rules nothing is granted: the failure shows, and the next article
                // asks for them again.
                override fun onFailure(statusCode: Int, headers: Array<Header>?, throwable: Throwable, response: JSONObject?) {
                    fail(throwable, response)
                }

                override fun onFailure(statusCode: Int, headers: Array<Header>?, responseString: String?, throwable: Throwable) {
                    fail(throwable, null)
                }
            })
        }
    }

    private fun requestArticle(id: String) {
        APIService.getArticle(id, object : JsonHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<Header>?, response: JSONObject) {
                loading.value = false
                val article = parse(response)
                loadedArticle.value = article
                // listOfNotNull drops the video entry when the article has no media url, so a
                // text-only article gives two items: headline and body.
                contents.value = listOfNotNull(
                    ArticleContent.Headline(article),
                    article.mediaUrl?.let { ArticleContent.Video(it) },
                    ArticleContent.Body(article)
                )
            }

            override fun onFailure(statusCode: Int, headers: Array<Header>?, throwable: Throwable, response: JSONObject?) {
                fail(throwable, response)
            }

            override fun onFailure(statusCode: Int, headers: Array<Header>?, responseString: String?, throwable: Throwable) {
                fail(throwable, null)
            }
        })
    }

    private fun fail(throwable: Throwable, response: JSONObject?) {
        loading.value = false
        // A non-empty server message wins. An empty or absent one falls back to the throwable's
        // text; for example, a JSON body with an empty message shows the throwable's localized
        // message.
        error.value = response?.optString("message")?.ifEmpty { null } ?: throwable.localizedMessage
    }

    private fun parse(json: JSONObject) = Article().apply {
        // getString throws when id is missing, unlike the optString fields below, which default to
        // empty strings.
        id = json.getString("id")
        type = json.optString("type")
        title = json.optString("title")
        byline = json.optString("byline")
        startTime = json.optString("start_time")
        url = json.optString("url")
        previewImage = json.optString("preview_url")
        source = json.optString("source")
        mediaUrl = json.optJSONObject("media")?.optString("url")
        json.optJSONArray("section_tags")?.let { tags -> for (i in 0 until tags.length()) sectionTags.add(tags.getString(i)) }
        json.optJSONArray("content")?.let { body -> for (i in 0 until body.length()) content.add(body.getString(i)) }
    }

    fun consumeError() {
        error.value = null
    }

    /** The body is laid out again at the new size. */
    fun updateTextSize(fontValue: Int) {
        size.value = fontValue
        // Reassigning the same list makes observers receive it again, so the body is laid out at
        // the new size. Before an article has loaded, nothing is emitted.
        contents.value?.let { contents.value = it }
    }
}

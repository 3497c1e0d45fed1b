/*
 * Fetches e-edition data from a publisher web service: the publication list, the editions of a
 * publication, the pages of an edition, one page's detail, and a merged PDF. Every method follows
 * the same path. It suspends the caller and builds a GET URL with one query parameter. It then
 * passes the continuation and a response-specific listener to a VolleyGetRequest and adds that
 * request to the injected queue. The caller resumes only when the request or its listener resumes
 * the continuation.
 */
package com.callavia.android.eedition

import android.net.Uri
import com.android.volley.RequestQueue
import com.callavia.android.eedition.model.Edition
import com.callavia.android.eedition.model.PageDetail
import com.callavia.android.eedition.model.PageModel
import com.callavia.android.eedition.model.Publication
import com.callavia.android.utilities.network.VolleyGetRequest
import javax.inject.Inject
import kotlin.coroutines.suspendCoroutine

class EEditionRepositoryImpl @Inject constructor(
    private val requestQueue: RequestQueue
) : EEditionRepository {

    /**
     * Shared prefix for every endpoint here except the PDF merge, which lives outside the
     * webservice/v1 path.
     */
    private val baseUrl = "https://news-publisher.example/tncms/webservice/v1"

    override suspend fun getPublications(): List<Publication> {
        // The continuation must be resumed exactly once, and nothing in this method resumes it:
        // only the listener and the request receive it.
        return suspendCoroutine { continuation ->
            val listener = PublicationsResponseListener(continuation)

            // appendQueryParameter percent-encodes the value, so this yields
            // .../list_publications/?app=true.
            val url = Uri.parse("$baseUrl/eedition/list_publications/")
                .buildUpon()
                .appendQueryParameter("app", "true")
                .build()

            val request = VolleyGetRequest(
                url,
                continuation,
                listener
            )
            // Adding the request only schedules the network call, and the coroutine stays
            // suspended after this returns.
            requestQueue.add(request)
        }
    }

    override suspend fun getEditions(pubId: String): List<Edition> {
        return suspendCoroutine { continuation ->
            val listener = EditionsResponseListener(continuation)

            // Spaces and ampersands are removed before encoding, so "Daily News & Sports" is sent
            // as pub_id=DailyNewsSports.
            val trimmedId = pubId.replace(" ", "").replace("&", "")

            val url = Uri.parse("$baseUrl/eedition/list_editions/")
                .buildUpon()
                .appendQueryParameter("pub_id", trimmedId)
                .build()

            val request = VolleyGetRequest(
                url,
                continuation,
                listener
            )
            requestQueue.add(request)
        }
    }

    override suspend fun getPdfFile(id: String): Pair<String, String> {
        return suspendCoroutine { continuation ->
            val listener = PdfFileResponseListener(continuation)

            // This is an absolute URL rather than one built on baseUrl, and the suspended result
            // is a pair of strings.
            val url = Uri.parse("https://news-publisher.example/tncms/eedition/mergepdf/")
                .buildUpon()
                .appendQueryParameter("uuid", id)
                .build()

            val request = VolleyGetRequest(
                url,
                continuation,
                listener
            )
            requestQueue.add(request)
        }
    }

    override suspend fun getPages(id: String): List<PageModel> {
        return suspendCoroutine { continuation ->
            val listener = PagesResponseListener(continuation)

            // The edition id is sent unchanged, with none of the trimming that getEditions
            // applies.
            val url = Uri.parse("$baseUrl/eedition/list_pages/")
                .buildUpon()
                .appendQueryParameter("edition_id", id)
                .build()

            val request = VolleyGetRequest(
                url,
                continuation,
                listener
            )
            requestQueue.add(request)
        }
    }

    override suspend fun getPageDetail(id: String): PageDetail {
        return suspendCoroutine { continuation ->
            val listener = PageDetailResponseListener(continuation)

            // The page id is encoded as given, and a single PageDetail comes back rather than a
            // list.
            val url = Uri.parse("$baseUrl/eedition/get_page/")
                .buildUpon()
                .appendQueryParameter("page_id", id)
                .build()

            val request = VolleyGetRequest(
                url,
                continuation,
                listener
            )
            requestQueue.add(request)
        }
    }
}

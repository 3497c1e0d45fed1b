/*
 * Wraps three web calls as suspend functions. Each call hands a request to the injected Volley
 * queue and suspends until a listener resumes the coroutine. Each request also receives the
 * coroutine's continuation, and a continuation may be resumed only once, so the listener and that
 * request must never both resume it. The marker and profile calls use the service base URL, while
 * the public-IP lookup goes to a separate external host.
 */
package com.callavia.android.mainactivity.repository

import android.net.Uri
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.callavia.android.utilities.network.VolleyGetRequest
import com.callavia.android.utilities.network.VolleyPostRequest
import javax.inject.Inject
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

class MainRepositoryImpl @Inject constructor(
    private val requestQueue: RequestQueue
) : MainRepository {

    /**
     * Shared prefix for the marker and profile endpoints; paths are appended with a leading slash,
     * so this value must not end in one.
     */
    private val baseUrl = "https://newsdesk.example/tncms/webservice/v1"

    override suspend fun setVideoMarker(assetId: String, timestamp: Long, authToken: String?) {
        return suspendCoroutine { continuation ->
            requestQueue.add(VolleyPostRequest<String>(
                url = baseUrl + "/video/set_marker/",
                postParams = mapOf("authtoken" to authToken, "asset_id" to assetId, "seconds" to timestamp.toString()),
                continuation =  continuation,
                responseListener = Response.Listener<String> { response ->
                    if (response == "null") {
                        continuation.resume(Unit)
                    } else {
                        continuation.resumeWithException(Exception("Unknown response"))
                    }
                }
            ))
        }
    }

    override suspend fun getPublicIp(): String {
        return suspendCoroutine { continuation ->
            requestQueue.add(VolleyGetRequest(
                url = Uri.parse("https://api.ipify.org")
                    .buildUpon()
                    .build(),
                continuation = continuation,
                responseListener = Response.Listener<String> { response ->
                    continuation.resume(response)
                }
            ))
        }
    }

    override suspend fun getAppManProfiles(profile: String): List<Pair<Int, String>> {
        return suspendCoroutine { continuation ->
            requestQueue.add(VolleyGetRequest(
                url = Uri.parse("$baseUrl/app/profile_versions/")
                    .buildUpon()
                    .appendQueryParameter("id", profile)
                    .build(),
                continuation = continuation,
                responseListener = Response.Listener<String> { response ->
                    try {
                        // Pairs decode from objects with first and second keys, so
                        // [{"first":2,"second":"b"}] becomes listOf(2 to "b"); a malformed body
                        // throws here and is passed to the caller through the catch below.
                        val versions = Json.decodeFromString<List<Pair<Int, String>>>(response)
                        continuation.resume(versions)
                    } catch (e: Exception) {
                        continuation.resumeWithException(e)
                    }
                }
            ))
        }
    }
}

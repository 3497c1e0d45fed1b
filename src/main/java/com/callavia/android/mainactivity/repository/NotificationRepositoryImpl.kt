/*
 * Talks to a single notification endpoint to register and refresh a push token, list the token's
 * topics and manage its topic subscriptions, and also reads the current token from Firebase
 * Messaging. Each Volley-backed method builds a GET URL whose action parameter picks the operation
 * and which always carries the same profile value. It then queues the request and suspends until
 * the listener resumes with the typed result. Turning the response into a Boolean or a topic list
 * happens inside the request class, not here.
 */
package com.callavia.android.mainactivity.repository

import android.net.Uri
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.messaging.FirebaseMessaging
import com.callavia.android.appsetup.model.NotificationTopic
import com.callavia.android.utilities.network.VolleyGetRequest
import javax.inject.Inject
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

class NotificationRepositoryImpl @Inject constructor(private val requestQueue: RequestQueue) : NotificationRepository {

    /**
     * Full endpoint URL; operations are chosen by query parameter rather than by path, so every
     * Volley-backed method starts from this same value.
     */
    private val baseUrl = "https://newsdesk.example/tncms/webservice/v1/app/notification/"

    override suspend fun registerFirebaseToken(token: String): Boolean {
        return suspendCoroutine { continuation ->
            val uri = Uri.parse(baseUrl)
                .buildUpon()
                .appendQueryParameter("action", "register")
                .appendQueryParameter("token", token)
                .appendQueryParameter("profile", "YOUR_PROFILE_ID")
                .build()

            // The listener only ever resumes with a value; the continuation is also handed to the
            // request, and at most one of the two may resume it.
            requestQueue.add(VolleyGetRequest(
                url = uri,
                continuation = continuation,
                responseListener = Response.Listener<Boolean> {
                    continuation.resume(it)
                }
            ))
        }
    }

    /**
     * Sends the old and the new token together under the token_refresh action; no separate
     * register call is made here.
     */
    override suspend fun updateFirebaseToken(oldToken: String, newToken: String): Boolean {
        return suspendCoroutine { continuation ->
            val uri = Uri.parse(baseUrl)
                .buildUpon()
                .appendQueryParameter("action", "token_refresh")
                .appendQueryParameter("old_token", oldToken)
                .appendQueryParameter("new_token", newToken)
                .appendQueryParameter("profile", "YOUR_PROFILE_ID")
                .build()

            requestQueue.add(VolleyGetRequest(
                url = uri,
                continuation = continuation,
                responseListener = Response.Listener<Boolean> {
                    continuation.resume(it)
                }
            ))
        }
    }

    override suspend fun getSubscribedTopics(token: String): List<NotificationTopic> {
        return suspendCoroutine { continuation ->
            val uri = Uri.parse(baseUrl)
                .buildUpon()
                .appendQueryParameter("action", "topics")
                .appendQueryParameter("token", token)
                .appendQueryParameter("timestamp", System.currentTimeMillis().toString())
                .appendQueryParameter("profile", "YOUR_PROFILE_ID")
                .build()

            requestQueue.add(VolleyGetRequest(
                url = uri,
                continuation = continuation,
                responseListener = Response.Listener<List<NotificationTopic>> {
                    continuation.resume(it)
                }
            ))
        }
    }

    /**
     * subscribe and unsubscribe differ only in the action value; topicId is sent unchanged as the
     * topic parameter, and the result is whatever Boolean the request produces.
     */
    override suspend fun subscribe(token: String, topicId: String): Boolean {
        return suspendCoroutine { continuation ->
            val uri = Uri.parse(baseUrl)
                .buildUpon()
                .appendQueryParameter("action", "subscribe")
                .appendQueryParameter("token", token)
                .appendQueryParameter("topic", topicId)
                .appendQueryParameter("profile", "YOUR_PROFILE_ID")
                .build()

            requestQueue.add(VolleyGetRequest(
                url = uri,
                continuation = continuation,
                responseListener = Response.Listener<Boolean> {
                    continuation.resume(it)
                }
            ))
        }
    }

    override suspend fun unsubscribe(token: String, topicId: String): Boolean {
        return suspendCoroutine { continuation ->
            val uri = Uri.parse(baseUrl)
                .buildUpon()
                .appendQueryParameter("action", "unsubscribe")
                .appendQueryParameter("token", token)
                .appendQueryParameter("topic", topicId)
                .appendQueryParameter("profile", "YOUR_PROFILE_ID")
                .build()

            requestQueue.add(VolleyGetRequest(
                url = uri,
                continuation = continuation,
                responseListener = Response.Listener<Boolean> {
                    continuation.resume(it)
                }
            ))
        }
    }

    override suspend fun getFirebaseToken(): String? {
        // Unlike the other methods, this bypasses Volley and waits on the Firebase token task. A
        // failed task that carries no exception still fails the call, with a generic exception
        // instead.
        return suspendCoroutine { continuation ->
            FirebaseMessaging.getInstance().token.addOnCompleteListener(OnCompleteListener<String> { task ->
                if (task.isSuccessful) {
                    continuation.resume(task.result)
                } else {
                    continuation.resumeWithException(task.exception ?: Exception("Unknown Exception"))
                }
            })
        }
    }
}

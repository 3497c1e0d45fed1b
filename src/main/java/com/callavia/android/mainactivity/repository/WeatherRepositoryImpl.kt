/*
 * Fetches hourly and daily forecasts for a zip code from one forecast endpoint. Each call queues a
 * Volley GET and suspends until the listener resumes with the parsed list. Both requests share the
 * path and differ only in query parameters. Turning the body into weather objects happens inside
 * the request class.
 */
package com.callavia.android.mainactivity.repository

import android.net.Uri
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.callavia.android.mainactivity.model.DailyWeather
import com.callavia.android.mainactivity.model.HourlyWeather
import com.callavia.android.utilities.network.VolleyGetRequest
import javax.inject.Inject
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class WeatherRepositoryImpl @Inject constructor(private val requestQueue: RequestQueue) : WeatherRepository {

    private val baseUrl = "https://newsdesk.example/tncms/webservice/v1"

    override suspend fun getHourlyWeather(zipcode: String): List<HourlyWeather> {
        return suspendCoroutine { continuation ->
            val uri = Uri.parse(baseUrl + "/weather/forecast/")
                .buildUpon()
                .appendQueryParameter("type", "hourly")
                .appendQueryParameter("period", "48")
                .appendQueryParameter("zipcode", zipcode)
                .build()

            // Only a success value resumes here; the request also holds the continuation, which
            // must not be resumed twice.
            requestQueue.add(
                VolleyGetRequest(
                    url = uri,
                    continuation = continuation,
                    responseListener = Response.Listener<List<HourlyWeather>> { hourlyWeather ->
                        continuation.resume(hourlyWeather)
                    }
                )
            )
        }
    }

    override suspend fun getDailyWeather(zipcode: String): List<DailyWeather> {
        return suspendCoroutine { continuation ->
            val uri = Uri.parse(baseUrl + "/weather/forecast/")
                .buildUpon()
                .appendQueryParameter("vendor", "noaa")
                .appendQueryParameter("type", "daily")
                .appendQueryParameter("period", "7")
                .appendQueryParameter("zipcode", zipcode)
                .build()

            requestQueue.add(
                VolleyGetRequest(
                    url = uri,
                    continuation = continuation,
                    responseListener = Response.Listener<List<DailyWeather>> { dailyWeather ->
                        continuation.resume(dailyWeather)
                    }
                )
            )
        }
    }
}

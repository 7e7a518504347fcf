/*
 * Posts JSON bodies to a base URL plus an endpoint path with a blocking OkHttp call and reduces
 * the outcome to a boolean. Network errors and non-2xx answers both become false, and every
 * warning goes through one private helper that the noLogging flag silences.
 */
package io.embrace.android.gradle.swazzler.network

import io.embrace.android.gradle.swazzler.Logger
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException

/**
 * [NetworkService] on OkHttp; endpoint paths are appended to [baseUrl]. With [noLogging] nothing is
 * logged.
 */
class OkHttpNetworkService(
    private val okHttpClient: OkHttpClient,
    private val baseUrl: String,
    private val noLogging: Boolean = false
) : NetworkService {

    private val logger = Logger.newLogger(OkHttpNetworkService::class.java)

    override fun postJson(endpoint: EmbraceEndpoint, json: String): Boolean {
        // Plain concatenation with no slash added, so a baseUrl ending in a slash yields a doubled
        // slash before the endpoint path.
        val url = baseUrl + endpoint.url
        val request = Request.Builder()
            .url(url)
            .post(json.toRequestBody(JSON_MEDIA_TYPE))
            .build()
        return try {
            // use closes the response once its status has been read, whether the call succeeded or
            // not.
            okHttpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    log("Request to $url failed with code=${response.code}", null)
                }
                response.isSuccessful
            }
        } catch (e: IOException) {
            // Only IOException is caught; any other exception from the call reaches the caller
            // instead of becoming false.
            log("Request to $url failed", e)
            false
        }
    }

    private fun log(message: String, t: Throwable?) {
        if (!noLogging) {
            logger.warn(message, t)
        }
    }

    private companion object {
        val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }
}

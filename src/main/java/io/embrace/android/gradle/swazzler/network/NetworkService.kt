package io.embrace.android.gradle.swazzler.network

/**
 * Sends requests to the Embrace endpoints.
 */
interface NetworkService {
    /**
     * Posts [json] to [endpoint]; returns whether the server answered with a 2xx status.
     */
    fun postJson(endpoint: EmbraceEndpoint, json: String): Boolean
}

package io.embrace.android.gradle.swazzler.plugin.buildreporter

import com.google.gson.Gson
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.network.EmbraceEndpoint
import io.embrace.android.gradle.swazzler.network.NetworkService

/**
 * Sends build data as JSON. A failure is only logged: reporting must never fail the build.
 */
class BuildDataSender(
    private val networkService: NetworkService,
    private val gson: Gson
) {
    private val logger = Logger.newLogger(BuildDataSender::class.java)

    fun sendStaticData(staticData: BuildStaticData) = send(EmbraceEndpoint.BUILD_DATA_STATIC, staticData)

    fun sendDynamicData(buildCheckpoints: BuildCheckpoints) = send(EmbraceEndpoint.BUILD_DATA_DYNAMIC, buildCheckpoints)

    private fun send(endpoint: EmbraceEndpoint, data: Any) {
        try {
            networkService.postJson(endpoint, gson.toJson(data))
        } catch (e: Exception) {
            logger.debug("Failed to send build data to $endpoint", e)
        }
    }
}

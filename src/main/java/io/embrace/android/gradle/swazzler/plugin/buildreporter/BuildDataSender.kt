package io.embrace.android.gradle.swazzler.plugin.buildreporter

import com.google.gson.Gson
import io.embrace.android.gradle.swazzler.network.EmbraceEndpoint
import io.embrace.android.gradle.swazzler.network.NetworkService

/**
 * Sends build data as JSON and answers whether the server took it. A failure is only logged, by
 * the [NetworkService]: reporting must never fail the build.
 */
class BuildDataSender(
    private val networkService: NetworkService,
    private val gson: Gson
) {
    fun sendStaticData(staticData: BuildStaticData) = send(EmbraceEndpoint.BUILD_DATA_STATIC, staticData)

    fun sendDynamicData(buildCheckpoints: BuildCheckpoints) = send(EmbraceEndpoint.BUILD_DATA_DYNAMIC, buildCheckpoints)

    /**
     * Gson uses the field names of the data classes, so renaming a field changes the JSON sent.
     * Returns the postJson result as is.
     */
    private fun send(endpoint: EmbraceEndpoint, data: Any) = networkService.postJson(endpoint, gson.toJson(data))
}

package io.embrace.android.gradle.swazzler.plugin.buildreporter

import org.gradle.api.Task

/**
 * Collects what happens during a build and reports it to the build data endpoints.
 */
interface BuildReporter {
    fun configureTask(task: Task)
    fun onWarning(warning: String)
    fun onException(exception: Exception)
    fun reportStaticData(staticData: BuildStaticData)
    /**
     * Takes the id the static data was sent with, linking both reports.
     */
    fun reportDynamicData(metadataRequestId: String)
}

package io.embrace.android.gradle.swazzler.plugin.buildreporter

import org.gradle.api.Task

/**
 * Used when build data collection is disabled: records and sends nothing.
 */
class NoopBuildReporter : BuildReporter {
    /**
     * Attaches nothing, so tasks run without any reporting hooks.
     */
    override fun configureTask(task: Task) {}
    override fun onWarning(warning: String) {}
    override fun onException(exception: Exception) {}
    override fun reportStaticData(staticData: BuildStaticData) {}
    override fun reportDynamicData(metadataRequestId: String) {}
}

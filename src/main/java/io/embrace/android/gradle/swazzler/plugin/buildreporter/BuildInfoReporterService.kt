/*
 * Listens to Gradle task finish events and records build checkpoints, then sends build data when
 * Gradle closes the service at the end of the build. Each finish event passes through three steps
 * in order: first-execution timing, failure detection, and mapping to task metadata for recognised
 * Embrace tasks. On close, the finish time is recorded and static data is sent before dynamic
 * data. The checkpoints, clock and sender are created lazily and shared by both paths. Both paths
 * do nothing when data collection is disabled.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

import com.google.common.annotations.VisibleForTesting
import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.di.DependenciesFactory
import io.embrace.android.gradle.swazzler.plugin.buildid.BuildIdProviderBuildService
import io.embrace.android.gradle.swazzler.util.Clock
import io.embrace.android.gradle.swazzler.util.SystemClock
import org.gradle.api.Task
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters
import org.gradle.tooling.events.FinishEvent
import org.gradle.tooling.events.OperationCompletionListener
import org.gradle.tooling.events.task.TaskExecutionResult
import org.gradle.tooling.events.task.TaskSkippedResult
import org.gradle.tooling.events.task.TaskSuccessResult

/**
 * Service to collect and report build data.
 */
abstract class BuildInfoReporterService : BuildService<BuildInfoReporterService.Params>, AutoCloseable,
    OperationCompletionListener, BuildReporter {

    /**
     * reportData reads these parameters only at close; if buildStaticData is absent, nothing is
     * sent.
     */
    interface Params : BuildServiceParameters {
        val buildStaticData: Property<BuildStaticData>
        fun getIsCollectBuildDataDisabled(): Property<Boolean>
        fun getIsTesting(): Property<Boolean>
        val allVariantConfigurations: ListProperty<VariantConfiguration>
        val buildIdProviderBuildService: Property<BuildIdProviderBuildService>
    }

    /**
     * Each entry is matched as a substring of the task name, and the first match in list order
     * wins; for example "ndkUploadTaskRelease" yields the variant suffix "Release".
     */
    @VisibleForTesting
    val embraceTasks = listOf(
        "injectEmbraceResources",
        "deobfuscationArtifactUploadTask",
        "cleanEmbraceProjectFor",
        "embraceRNSourcemapGeneratorFor",
        "ndkUploadTask",
        "cleanEmbraceSwazzlingRulesFor",
        "generateEmbraceSwazzlingRulesFor"
    )

    /**
     * The BuildCheckpoints are initialised lazily, so they are only created when first needed.
     */
    private val buildCheckpoints by lazy { initializeBuildCheckpoints() }

    /**
     * The clock comes from an open initializer, so a subclass can supply a fixed clock.
     */
    private val clock by lazy { initializeClock() }
    private val buildDataSender by lazy { DependenciesFactory.buildDataSender }

    /**
     * Becomes true on the first failed task and is never reset, so onTaskFailed reaches the
     * checkpoints at most once.
     */
    @VisibleForTesting
    protected var hasAnyTaskFailed = false

    /**
     * Holds the clock time when the first finish event arrived, not the task's own start time from
     * the event result.
     */
    @VisibleForTesting
    protected var firstTaskExecutionTime: Long? = null

    override fun close() {
        if (parameters.getIsCollectBuildDataDisabled().get()) {
            return
        }

        // The finish time must be recorded before reportData, because the dynamic data sends the
        // checkpoints themselves.
        buildCheckpoints.onBuildFinished(clock.now())
        reportData()
    }

    override fun onFinish(event: FinishEvent?) {
        if (parameters.getIsCollectBuildDataDisabled().get()) {
            return
        }

        // A null event is ignored. Timing runs before the failure check, so the first event is
        // timed even if it failed.
        event?.let {
            determineFirstTaskExecution(it)
            determineIfFailure(it)
            buildEmbraceTaskMetadata(event)?.let(buildCheckpoints::onTaskEvent)
        }
    }

    override fun configureTask(task: Task) {
        // no-op
    }

    override fun onException(exception: Exception) {
        // Unlike onFinish, this does not check the disabled flag here; the checkpoints receive
        // that flag in their constructor instead.
        buildCheckpoints.onException(exception)
    }

    override fun onWarning(warning: String) {
        buildCheckpoints.onWarning(warning)
    }

    private fun buildEmbraceTaskMetadata(event: FinishEvent): TaskMetadata? {
        // The matchers are tried in this order and the first non-null result is used. A task that
        // matches none of them yields null and is not recorded.
        return handleAsmTransformTask(event)
            ?: handleOldTransformTask(event)
            ?: handleNonTransformEmbraceTask(event)
    }

    private fun handleNonTransformEmbraceTask(event: FinishEvent): TaskMetadata? {
        return embraceTasks.firstOrNull { event.taskName.contains(it) }?.let { embraceTaskName ->
            TaskMetadata(
                embraceTaskName,
                event.taskName.substringAfter(embraceTaskName),
                event.result.startTime,
                event.result.endTime,
                TaskMetadataResult.build(event)
            )
        }
    }

    private fun handleOldTransformTask(event: FinishEvent): TaskMetadata? {
        return if (event.isOldTransformTask()) {
            // The match ignores case, so ":app:transformClassesWithSwazzleForRelease" gives the
            // suffix "Release"; the full task name is kept as the metadata name.
            val lastIndexTransform = event.taskName.lastIndexOf("transformClassesWithswazzleFor", ignoreCase = true)
            val suffix = event.taskName.substring(lastIndexTransform + "transformClassesWithswazzleFor".length)
            TaskMetadata(event.taskName, suffix, event.result.startTime, event.result.endTime, TaskMetadataResult.build(event))
        } else {
            null
        }
    }

    private fun handleAsmTransformTask(event: FinishEvent): TaskMetadata? {
        return if (event.isAsmTransformTask()) {
            val prefix = "transform"
            val suffix = "ClassesWithAsm"
            // For ":app:transformDebugClassesWithAsm", start is just past "transform" and end is
            // at "ClassesWithAsm", so the variant is "Debug".
            val start = event.taskName.lastIndexOf(prefix) + prefix.length
            val end = event.taskName.lastIndexOf(suffix)
            val variant = event.taskName.substring(start, end)
            TaskMetadata(
                event.taskName,
                variant,
                event.result.startTime,
                event.result.endTime,
                TaskMetadataResult.build(event)
            )
        } else {
            null
        }
    }

    private val FinishEvent.taskName: String
        get() = descriptor.name

    private fun FinishEvent.isOldTransformTask() =
        taskName.contains("transformClassesWithswazzleFor", true)

    private fun FinishEvent.isAsmTransformTask() =
        taskName.contains("transform", true) && taskName.endsWith("ClassesWithAsm", true)

    protected open fun initializeBuildCheckpoints(): BuildCheckpoints {
        return BuildCheckpoints(
            parameters.getIsCollectBuildDataDisabled().get(),
            parameters.getIsTesting().get()
        )
    }

    protected open fun initializeClock(): Clock {
        return SystemClock()
    }

    private fun reportData() {
        if (parameters.buildStaticData.isPresent) {
            var staticData = parameters.buildStaticData.get()

            // Variant metadata is filled in only when it is missing or empty, using every variant
            // configuration and all build IDs from the build ID service.
            if (staticData.variantMetadata.isNullOrEmpty()) {
                staticData = staticData.copy(
                    variantMetadata = BuildStaticDataCollector.collectVariantData(
                        parameters.allVariantConfigurations.get(),
                        parameters.buildIdProviderBuildService.get().getAllBuildIds()
                    )
                )
            }

            // The metadata request ID from the static data is attached to the checkpoints before
            // they are sent.
            reportStaticData(staticData)
            reportDynamicData(staticData.metadataRequestId)
        }
    }

    override fun reportStaticData(staticData: BuildStaticData) {
        buildDataSender.sendStaticData(staticData)
    }

    override fun reportDynamicData(metadataRequestId: String) {
        buildCheckpoints.onMetadataRequestId(metadataRequestId)
        buildDataSender.sendDynamicData(buildCheckpoints)
    }

    private fun determineIfFailure(event: FinishEvent) {
        if (!hasAnyTaskFailed) {
            // The also block runs before the assignment, so the checkpoints learn of the failure
            // at the moment the flag flips.
            hasAnyTaskFailed = !isTaskSkippedOrSuccess(event).also {
                if (!it) {
                    buildCheckpoints.onTaskFailed()
                }
            }
        }
    }

    private fun determineFirstTaskExecution(event: FinishEvent) {
        if (firstTaskExecutionTime == null) {
            // The time comes from the injected clock, so tests can control it.
            firstTaskExecutionTime = clock.now().also {
                buildCheckpoints.onFirstTaskStartedExecution(it)
            }
        }
    }

    private fun isTaskSkippedOrSuccess(event: FinishEvent): Boolean {
        return when {
            // A skipped task counts as a success. Any other result that is not a
            // TaskSuccessResult, including a non-task result, counts as a failure.
            event.result is TaskSkippedResult -> true
            event.result is TaskExecutionResult && event.result is TaskSuccessResult -> true
            else -> false
        }
    }
}

package io.embrace.android.gradle.swazzler.plugin.buildreporter

/**
 * The dynamic data of one build, sent as JSON at its end. When [isDisabled] nothing is recorded;
 * [isTesting] is sent along so data from test builds can be told apart.
 */
class BuildCheckpoints(
    @Transient private val isDisabled: Boolean,
    private val isTesting: Boolean
) {
    /**
     * Gson reads these fields when the checkpoints are sent, so renaming one changes the JSON key.
     * isDisabled is transient and is not sent.
     */
    private var firstTaskStartedExecutionTime: Long? = null
    private var hasTaskFailed = false
    private val tasks = mutableListOf<TaskMetadata>()
    private val warnings = mutableListOf<String>()
    private val exceptions = mutableListOf<String>()
    private var buildFinishedTime: Long? = null
    private var metadataRequestId: String? = null

    fun onFirstTaskStartedExecution(time: Long) = record { firstTaskStartedExecutionTime = time }

    fun onTaskEvent(task: TaskMetadata) = record { tasks.add(task) }

    fun onTaskFailed() = record { hasTaskFailed = true }

    fun onWarning(warning: String) = record { warnings.add(warning) }

    fun onException(exception: Exception) = record { exceptions.add(exception.toString()) }

    fun onBuildFinished(time: Long) = record { buildFinishedTime = time }

    fun onMetadataRequestId(id: String) = record { metadataRequestId = id }

    /**
     * Every recorder goes through here, so a disabled instance keeps its empty initial state.
     */
    private inline fun record(action: () -> Unit) {
        if (!isDisabled) {
            action()
        }
    }
}

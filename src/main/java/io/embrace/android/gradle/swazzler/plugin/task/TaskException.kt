package io.embrace.android.gradle.swazzler.plugin.task

/**
 * Error raised while configuring or running one of the plugin's tasks.
 */
class TaskException @JvmOverloads constructor(
    message: String,
    cause: Throwable? = null
) : RuntimeException(message, cause)

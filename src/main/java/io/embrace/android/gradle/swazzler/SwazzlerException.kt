package io.embrace.android.gradle.swazzler

/**
 * Error raised by the plugin's own logic.
 */
class SwazzlerException @JvmOverloads constructor(
    message: String,
    cause: Throwable? = null
) : RuntimeException(message, cause)

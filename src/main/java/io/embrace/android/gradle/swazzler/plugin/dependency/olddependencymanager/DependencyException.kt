package io.embrace.android.gradle.swazzler.plugin.dependency.olddependencymanager

/**
 * Error raised when the old dependency manager cannot be set up.
 */
class DependencyException(
    message: String,
    cause: Throwable?
) : RuntimeException(message, cause)

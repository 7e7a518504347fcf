package io.embrace.android.gradle.swazzler.plugin.buildreporter

import org.gradle.tooling.events.FailureResult
import org.gradle.tooling.events.FinishEvent
import org.gradle.tooling.events.SkippedResult
import org.gradle.tooling.events.task.TaskSuccessResult

/**
 * Gson writes these by name into the build data, so renaming a constant changes what is reported.
 */
enum class TaskMetadataResult {
    SUCCESS,
    UP_TO_DATE,
    FROM_CACHE,
    SKIPPED,
    FAILURE;

    companion object {
        /**
         * The outcome of the operation that [event] finished.
         */
        fun build(event: FinishEvent): TaskMetadataResult {
            val result = event.result
            // First match wins. Any other result, such as a plain success or a result that is not
            // a task's, counts as SUCCESS.
            return when {
                result is FailureResult -> FAILURE
                result is SkippedResult -> SKIPPED
                // Gradle also reports tasks taken from the cache as up to date, so check that first.
                result is TaskSuccessResult && result.isFromCache -> FROM_CACHE
                result is TaskSuccessResult && result.isUpToDate -> UP_TO_DATE
                else -> SUCCESS
            }
        }
    }
}

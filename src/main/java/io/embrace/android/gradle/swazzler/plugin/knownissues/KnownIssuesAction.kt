package io.embrace.android.gradle.swazzler.plugin.knownissues

import io.embrace.android.gradle.swazzler.Logger
import org.gradle.BuildResult
import org.gradle.api.Action
import org.gradle.api.tasks.TaskExecutionException
import org.gradle.internal.exceptions.MultiCauseException

/**
 * `gradle.buildFinished` action for Gradle without build services: when the build failed with [issue], logs its advice.
 */
class KnownIssuesAction(private val issue: KnownIssue) : Action<BuildResult> {

    private val logger = Logger.newLogger(KnownIssuesAction::class.java)

    override fun execute(result: BuildResult) {
        val failure = result.failure ?: return
        val throwables = collect(failure)
        // The path is empty when the chain holds no TaskExecutionException. A check that only
        // looks at messages can still match.
        val taskPath = throwables.filterIsInstance<TaskExecutionException>().firstOrNull()?.task?.path ?: ""
        if (issue.matches(taskPath, throwables.mapNotNull { it.message })) {
            logger.warn(issue.advice)
        }
    }

    /** The failure and all its causes; Gradle keeps several causes in a [MultiCauseException]. */
    private fun collect(t: Throwable): List<Throwable> {
        val causes = if (t is MultiCauseException) t.causes else listOfNotNull(t.cause)
        // Skips a cause that is the throwable itself, so a self-referencing cause does not recurse
        // forever.
        return listOf(t) + causes.filter { it !== t }.flatMap { collect(it) }
    }
}

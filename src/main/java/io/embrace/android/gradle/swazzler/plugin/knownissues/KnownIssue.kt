package io.embrace.android.gradle.swazzler.plugin.knownissues

/**
 * A build failure the plugin knows a way around: the class transform failed on a library's classes or jar, which the
 * user can keep out of instrumentation.
 */
abstract class KnownIssue {

    /** Tells what to change so the build passes. */
    abstract val advice: String

    /** Matches the library's class names (dotted or internal form) or its jar in failure messages. */
    protected abstract val library: Regex

    /** Whether the failure of [taskPath] with these [messages] is a failure of the class transform. */
    protected abstract fun isClassTransformFailure(taskPath: String, messages: List<String>): Boolean

    /** Whether a failure of [taskPath] whose messages (the failure's and its causes') are [messages] is this issue. */
    fun matches(taskPath: String, messages: List<String>): Boolean =
        isClassTransformFailure(taskPath, messages) && messages.any { library.containsMatchIn(it) }
}

/*
 * Recognises the swazzle transform failing on IronSource classes. A failure matches when the task
 * path names the swazzle transform and some message mentions the IronSource package or the
 * mediationsdk jar.
 */
package io.embrace.android.gradle.swazzler.plugin.knownissues

import io.embrace.android.gradle.swazzler.plugin.transform.SwazzleTransform

/**
 * The swazzle transform (`transformClassesWithSwazzleFor<Variant>`) failing on IronSource's mediation SDK.
 */
class IronSourceIssue : KnownIssue() {

    override val advice: String =
        "The build failed while Embrace swazzled IronSource classes. Skip them in your app's build.gradle with " +
            "swazzler { jarSkipList = [\"mediationsdk\"] } or swazzler { classSkipList = [\"com.ironsource\"] }."

    /**
     * Matches both com.ironsource and com/ironsource, so dotted class names and internal names
     * both count.
     */
    override val library = Regex("com[./]ironsource|mediationsdk", RegexOption.IGNORE_CASE)

    /**
     * Only the task path decides this; the messages are checked afterwards against the library
     * pattern.
     */
    override fun isClassTransformFailure(taskPath: String, messages: List<String>): Boolean =
        taskPath.contains("transformClassesWith${SwazzleTransform.NAME}For", ignoreCase = true)
}

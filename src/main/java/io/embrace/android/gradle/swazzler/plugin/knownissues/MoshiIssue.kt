package io.embrace.android.gradle.swazzler.plugin.knownissues

import io.embrace.android.gradle.swazzler.plugin.EMBRACE_INSTRUMENTATION_SCOPE

/**
 * The ASM instrumentation failing on Moshi: either the variant's `transform<Variant>ClassesWithAsm` task or AGP's
 * artifact transform of dependency jars.
 */
class MoshiIssue : KnownIssue() {

    override val advice: String =
        "The build failed while Embrace instrumented Moshi classes. Set $EMBRACE_INSTRUMENTATION_SCOPE=PROJECT in " +
            "gradle.properties so dependencies are not instrumented, or skip Moshi with " +
            "swazzler { classSkipList = [\"com.squareup.moshi\"] } in your app's build.gradle."

    /**
     * Matches Moshi class names in dotted or internal form, and moshi jar or aar names such as
     * moshi-kotlin.jar.
     */
    override val library = Regex("com[./]squareup[./]moshi|moshi[\\w.-]*\\.(jar|aar)", RegexOption.IGNORE_CASE)

    override fun isClassTransformFailure(taskPath: String, messages: List<String>): Boolean =
        taskPath.endsWith("ClassesWithAsm", ignoreCase = true) || messages.any { it.contains(ASM_ARTIFACT_TRANSFORM) }

    private companion object {
        /** AGP's artifact transform that instruments dependency jars when the scope is ALL. */
        const val ASM_ARTIFACT_TRANSFORM = "AsmClassesTransform"
    }
}

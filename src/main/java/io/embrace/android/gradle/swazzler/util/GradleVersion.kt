/*
 * Compares the running Gradle version with fixed release versions, using Gradle's own version type
 * for the ordering. The companion helpers report whether the current version is at least, or
 * below, a given version.
 */
package io.embrace.android.gradle.swazzler.util

open class GradleVersion internal constructor(
    internal val version: org.gradle.util.GradleVersion
) : Comparable<GradleVersion> {

    override fun compareTo(other: GradleVersion): Int = version.compareTo(other.version)

    /**
     * This is a class rather than an object, so each instance reads the current Gradle version
     * when it is built.
     */
    class CURRENT : GradleVersion(org.gradle.util.GradleVersion.current())
    object GRADLE_6_1 : GradleVersion(org.gradle.util.GradleVersion.version("6.1"))
    object GRADLE_6_5 : GradleVersion(org.gradle.util.GradleVersion.version("6.5"))
    object GRADLE_6_6 : GradleVersion(org.gradle.util.GradleVersion.version("6.6"))
    object GRADLE_7_0 : GradleVersion(org.gradle.util.GradleVersion.version("7.0"))
    object GRADLE_5_6 : GradleVersion(org.gradle.util.GradleVersion.version("5.6"))

    companion object {
        @JvmStatic
        fun isAtLeast(version: GradleVersion): Boolean {
            // For example, a current version of 6.5 compared with GRADLE_6_5 gives 0, so isAtLeast
            // is true and isBelow is false.
            return CURRENT().compareTo(version) >= 0
        }

        @JvmStatic
        fun isBelow(version: GradleVersion): Boolean {
            return !isAtLeast(version)
        }
    }
}

/*
 * Wraps AGP version numbers so they order like the parsed version itself, with fixed objects for
 * the applied plugin and two thresholds that isAtLeast compares against.
 */
package io.embrace.android.gradle.swazzler.util

import com.android.ide.common.repository.GradleVersion as AndroidGradlePluginVersion

/**
 * The Android Gradle plugin's version, compared like [GradleVersion].
 */
@Suppress("DEPRECATION")
open class AgpVersion internal constructor(
    val version: AndroidGradlePluginVersion
) : Comparable<AgpVersion> {

    override fun compareTo(other: AgpVersion): Int = version.compareTo(other.version)

    /**
     * Parsed from the AGP on the build classpath, so it is the version actually applied.
     */
    object CURRENT : AgpVersion(AndroidGradlePluginVersion.parse(com.android.builder.model.Version.ANDROID_GRADLE_PLUGIN_VERSION))
    object AGP_4_2_0 : AgpVersion(AndroidGradlePluginVersion.parse("4.2.0"))
    object AGP_7_2_0 : AgpVersion(AndroidGradlePluginVersion.parse("7.2.0"))

    companion object {
        @JvmStatic
        fun isAtLeast(version: AgpVersion): Boolean = CURRENT >= version
    }
}

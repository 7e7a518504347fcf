package io.embrace.android.gradle.swazzler.config

import io.embrace.android.gradle.swazzler.util.ProjectType

/**
 * Defaults chosen from the kind of project when the config leaves a value unset.
 */
object SmartDefaultsProvider {
    /**
     * NDK support is on by default only for Unity and native projects.
     */
    fun getNdkEnabledSmartDefault(type: ProjectType): Boolean =
        type == ProjectType.UNITY || type == ProjectType.NATIVE
}

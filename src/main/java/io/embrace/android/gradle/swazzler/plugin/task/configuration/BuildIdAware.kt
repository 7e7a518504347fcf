package io.embrace.android.gradle.swazzler.plugin.task.configuration

import org.gradle.api.Task
import org.gradle.api.provider.Property

/**
 * Task that has the ability to read the build id
 */
internal interface BuildIdAware : Task {
    /**
     * Holds the build id as a lazy property, so its value can be set after the task is created.
     */
    val buildId: Property<String>
}

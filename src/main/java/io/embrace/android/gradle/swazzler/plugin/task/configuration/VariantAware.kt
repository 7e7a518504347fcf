package io.embrace.android.gradle.swazzler.plugin.task.configuration

import io.embrace.android.gradle.swazzler.plugin.model.VariantData
import org.gradle.api.Task
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Internal

/**
 * Task that has the ability to read the variant
 */
internal interface VariantAware : Task {
    /**
     * Internal keeps this property out of the task's up-to-date checks, so a change to the variant
     * data alone never forces the task to rerun.
     */
    @get:Internal
    val variantInfo: Property<VariantData>
}

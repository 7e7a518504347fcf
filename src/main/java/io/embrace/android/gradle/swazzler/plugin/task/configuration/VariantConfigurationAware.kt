package io.embrace.android.gradle.swazzler.plugin.task.configuration

import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import org.gradle.api.Task
import org.gradle.api.provider.Property

/**
 * Task that has the ability to read the variant configuration
 */
internal interface VariantConfigurationAware : Task {
    /**
     * The property may have no value, so readers must handle a variant that has no configuration.
     */
    val variantConfiguration: Property<VariantConfiguration>
}

package io.embrace.android.gradle.swazzler.plugin.task.configuration

import io.embrace.android.gradle.swazzler.config.smart.SmartConfiguration
import org.gradle.api.Task
import org.gradle.api.provider.Property

/**
 * Task that has the ability to read the smart configuration
 */
internal interface SmartConfigurationAware : Task {
    /**
     * The property may have no value, so readers must handle a task that has no smart configuration.
     */
    val smartConfiguration: Property<SmartConfiguration>
}

package io.embrace.android.gradle.swazzler.plugin.dependency

import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.artifacts.Configuration

/**
 * Adds the core SDK to a configuration, then lets each strategy add its wrapper at the core SDK's
 * version.
 */
class InstallDependenciesAction(
    private val project: Project,
    private val strategies: Set<InstallDependencyStrategyRegistrar>
) : Action<Configuration> {

    override fun execute(configuration: Configuration) {
        val dependencies = configuration.dependencies
        // The core SDK goes in first because every strategy takes its version from it, which keeps
        // the wrappers at the same version.
        val embraceCoreSdk = project.installEmbraceCoreSdk(dependencies)
        strategies.forEach { it.register(project, embraceCoreSdk).install(dependencies) }
    }
}

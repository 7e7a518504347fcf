package io.embrace.android.gradle.swazzler.plugin.dependency

import org.gradle.api.Project
import org.gradle.api.artifacts.Dependency
import org.gradle.api.artifacts.DependencySet

/**
 * Builds an install strategy once the version of the core SDK is known.
 */
interface InstallDependencyStrategyRegistrar {
    fun register(project: Project, embraceCoreSdk: EmbraceDependencyMetadata): InstallDependencyStrategy
}

/**
 * Adds an Embrace wrapper to a dependency set when the library it wraps is declared there and the
 * wrapper is not.
 */
abstract class InstallDependencyStrategy(
    private val project: Project,
    private val wrapper: EmbraceDependencyMetadata
) {

    protected abstract fun isWrappedLibrary(dependency: Dependency): Boolean

    fun install(dependencies: DependencySet) {
        // Matches group and name only, so a wrapper the user declared at any version is left
        // alone.
        if (dependencies.any { it.group == wrapper.group && it.name == wrapper.artefact }) {
            project.logger.info("${wrapper.artefact} will not be automatically installed because it has already been added")
            return
        }
        // Nothing to wrap here. An empty dependency set also ends here.
        if (dependencies.none { isWrappedLibrary(it) }) {
            project.logger.debug("${wrapper.artefact} not needed: the library it wraps is not declared")
            return
        }
        // Added at the version carried by wrapper, which the registrar takes from the core SDK.
        dependencies.add(project.dependencies.create(wrapper.gradleShortNomenclature()))
        project.logger.info("${wrapper.gradleShortNomenclature()} successfully installed")
    }
}

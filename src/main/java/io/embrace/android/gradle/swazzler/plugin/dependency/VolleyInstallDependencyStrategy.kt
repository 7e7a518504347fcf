/*
 * Plugs the Volley wrapper into the generic install strategy. The base class decides whether to
 * add the wrapper, this class only says which dependencies count as Volley, and the companion
 * registrar builds an instance.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency

import io.embrace.android.gradle.swazzler.plugin.dependency.olddependencymanager.DependencyManager
import org.gradle.api.Project
import org.gradle.api.artifacts.Dependency

/**
 * Installs the Volley wrapper when the project declares Volley.
 */
class VolleyInstallDependencyStrategy(project: Project, version: String) :
    InstallDependencyStrategy(project, EmbraceDependencyMetadata.Volley(version)) {

    override fun isWrappedLibrary(dependency: Dependency): Boolean = DependencyManager.isVolleyDependency(dependency)

    companion object Registrar : InstallDependencyStrategyRegistrar {
        // The wrapper takes the core SDK's version, so the two stay in step.
        override fun register(project: Project, embraceCoreSdk: EmbraceDependencyMetadata): InstallDependencyStrategy =
            VolleyInstallDependencyStrategy(project, embraceCoreSdk.version)
    }
}

/*
 * Plugs the OkHttp wrapper into the generic install strategy. The base class decides whether to
 * add the wrapper, this class only says which declared dependencies count as OkHttp, and the
 * companion registrar builds an instance.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency

import io.embrace.android.gradle.swazzler.plugin.dependency.olddependencymanager.DependencyManager
import org.gradle.api.Project
import org.gradle.api.artifacts.Dependency

/**
 * Installs the OkHttp wrapper for a supported OkHttp 3+, Retrofit 2.1+ or React Native project.
 */
class OkHttpInstallDependencyStrategy(project: Project, version: String) :
    InstallDependencyStrategy(project, EmbraceDependencyMetadata.OkHttp(version)) {

    override fun isWrappedLibrary(dependency: Dependency): Boolean = DependencyManager.isOkHttp3Library(dependency)

    companion object Registrar : InstallDependencyStrategyRegistrar {
        // The wrapper takes the core SDK's version, so both libraries are installed at the same
        // version.
        override fun register(project: Project, embraceCoreSdk: EmbraceDependencyMetadata): InstallDependencyStrategy =
            OkHttpInstallDependencyStrategy(project, embraceCoreSdk.version)
    }
}

/*
 * Adds Embrace SDK dependencies to a Gradle project's "implementation" configuration unless
 * dependency injection is turned off. installDependencies hands the work to an
 * InstallDependenciesAction, passing the OkHttp and Volley registrars by default.
 * installEmbraceCoreSdk looks in the unresolved dependency set for an existing core SDK entry by
 * group and artefact. It adds the default core coordinate only when no entry, or one with a null
 * or blank version, is found. It returns metadata carrying whichever version is in effect.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency

import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzlerConfiguration
import org.gradle.api.Project
import org.gradle.api.artifacts.DependencySet

/**
 * Default registrars used when installDependencies is called without its own set.
 */
val installStrategies: Set<InstallDependencyStrategyRegistrar> = setOf(
    OkHttpInstallDependencyStrategy.Registrar,
    VolleyInstallDependencyStrategy.Registrar
)

fun Project.installDependencies(
    swazzlerConfiguration: SwazzlerConfiguration,
    installDependenciesStrategies: Set<InstallDependencyStrategyRegistrar> = installStrategies
) {
    if (swazzlerConfiguration.isDependencyInjectionDisabled) {
        logger.info("Embrace dependencies will not be automatically installed because dependency injection is disabled.")
        return
    }

    // named(...).configure(...) is lazy, so the action runs when Gradle realizes the
    // configuration, not during this call.
    configurations.named("implementation").configure(
        InstallDependenciesAction(project, installDependenciesStrategies)
    )
}

internal fun Project.installEmbraceCoreSdk(nonResolvedDependencies: DependencySet): EmbraceDependencyMetadata {
    val installedEmbraceSdkVersion = findInstalledEmbraceSdk(nonResolvedDependencies)
    // A found entry whose version is null or blank counts as absent, so the default Core()
    // coordinate is added.
    if (installedEmbraceSdkVersion.isNullOrBlank()) {
        logger.info("Installing embrace-android-sdk dependency")
        val embraceCoreSdkMetadata = EmbraceDependencyMetadata.Core()
        nonResolvedDependencies.add(
            dependencies.create(embraceCoreSdkMetadata.gradleShortNomenclature())
        )
        logger.info("${embraceCoreSdkMetadata.gradleShortNomenclature()} successfully installed")
        return embraceCoreSdkMetadata
    }
    logger.info(
        "embrace-android-sdk will not be automatically installed because it has already been added with version=$installedEmbraceSdkVersion"
    )
    logger.debug("If any other embrace dependency gets installed will use version=$installedEmbraceSdkVersion")
    // The returned metadata is pinned to the version the user declared instead of the default one.
    return EmbraceDependencyMetadata.Core(installedEmbraceSdkVersion)
}

private fun findInstalledEmbraceSdk(dependencySet: DependencySet): String? {
    val embraceCoreSdkMetadata = EmbraceDependencyMetadata.Core()

    // Matches on group and name only, and the first match wins.
    return dependencySet.firstOrNull {
        it.group == embraceCoreSdkMetadata.group && it.name == embraceCoreSdkMetadata.artefact
    }?.version
}

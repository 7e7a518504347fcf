package io.embrace.android.gradle.swazzler.plugin.buildid

import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper
import org.gradle.api.Project
import org.gradle.api.provider.Provider

/**
 * The build's one [BuildIdProvider]: the shared build service where Gradle has build services, a
 * [DefaultBuildIdProvider] otherwise.
 */
@Suppress("UNCHECKED_CAST")
fun buildBuildIdProvider(project: Project): Provider<BuildIdProvider> {
    return if (GradleCompatibilityHelper.isBuildServiceSupported()) {
        // Registering under the class name gives every project of the build the same service
        // instance.
        project.gradle.sharedServices.registerIfAbsent(
            BuildIdProviderBuildService::class.java.name,
            BuildIdProviderBuildService::class.java
        ) {} as Provider<BuildIdProvider>
    } else {
        // Without build services, each call creates its own provider, so projects calling
        // separately do not share one.
        val provider: BuildIdProvider = DefaultBuildIdProvider()
        project.provider { provider }
    }
}

/*
 * Older way of supplying Embrace dependencies. When dependency injection is enabled, it registers
 * a DependencyManager as a listener on the whole Gradle build. Otherwise it registers nothing and
 * logs a warning that missing dependencies may cause runtime problems.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency.olddependencymanager

import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzlerConfiguration
import org.gradle.api.Project

@Deprecated("Prefer to use DependenciesInstaller")
fun Project.registerOldDependencyManager(swazzlerConfiguration: SwazzlerConfiguration) {
    if (!swazzlerConfiguration.isDependencyInjectionDisabled) {
        logger.debug("Registering dependencies resolver.")
        // Attached to project.gradle, so the listener receives build-wide events rather than only
        // this project's.
        project.gradle.addListener(DependencyManager(project, swazzlerConfiguration))
        logger.debug("Successfully registered dependencies resolver.")
    } else {
        val message = "Dependencies resolver will not be registered because dependency injection is disabled.\n" +
            "Please note that this could bring up problems at runtime because of missing dependencies. " +
            "If this happens, please try removing the \"disableDependencyInjection\" property, or manually add " +
            "missing dependencies in the dependencies {} block of your module-level build.gradle."
        logger.warn(message)
    }
}

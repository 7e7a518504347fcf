/*
 * Builds the parameter array for the dependency-injection build service, holding a single config
 * entry with the project's base URL.
 */
package io.embrace.android.gradle.swazzler.di

import io.embrace.android.gradle.swazzler.plugin.getBaseUrl
import org.gradle.api.Project

fun buildDependencyInjectionParams(project: Project): Array<DependencyInjectionParams> {
    return arrayOf(buildConfigParams(project))
}

private fun buildConfigParams(project: Project): ConfigParams {
    return ConfigParams(project.getBaseUrl())
}

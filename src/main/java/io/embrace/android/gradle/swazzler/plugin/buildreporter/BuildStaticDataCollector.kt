/*
 * Builds a BuildStaticData snapshot of the build: a fresh request ID, per-variant entries, Gradle
 * and plugin versions, cache and parallel flags, the requested task names, OS and Java properties,
 * and a detected build environment. collect only builds it when the project allows collection or
 * force is set, and returns null otherwise. collectVariantData lets a caller build the variant
 * list on its own, later, once configurations and build IDs are available. System properties and
 * environment variables are read only through the SystemWrapper that is passed in.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzlerConfiguration
import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.plugin.getJvmArgs
import io.embrace.android.gradle.swazzler.plugin.getUseAsmTransformApi
import io.embrace.android.gradle.swazzler.plugin.isAgpBuildCacheEnabled
import io.embrace.android.gradle.swazzler.plugin.isBuildCacheEnabled
import io.embrace.android.gradle.swazzler.plugin.isCollectBuildDataDisabled
import io.embrace.android.gradle.swazzler.plugin.isConfigurationCacheEnabled
import io.embrace.android.gradle.swazzler.plugin.isParallelExecutionEnabled
import io.embrace.android.gradle.swazzler.util.AgpVersion
import io.embrace.android.gradle.swazzler.util.SystemWrapper
import org.gradle.api.Project
import java.util.UUID

public object BuildStaticDataCollector {

    public fun collect(
        project: Project,
        systemWrapper: SystemWrapper,
        swazzlerConfiguration: SwazzlerConfiguration,
        variantConfigurations: List<VariantConfiguration> = emptyList(),
        buildIdsForVariants: Map<String, String> = emptyMap(),
        force: Boolean = false,
    ): BuildStaticData? {
        // force overrides the project's disable flag. Without it, a disabled project yields null,
        // which callers must handle.
        return if (force || !project.isCollectBuildDataDisabled()) {
            buildStaticData(
                project = project,
                systemWrapper = systemWrapper,
                swazzlerConfiguration = swazzlerConfiguration,
                variantConfigurations = variantConfigurations,
                buildIdsForVariants = buildIdsForVariants
            )
        } else {
            null
        }
    }

    public fun collectVariantData(
        configuredVariantConfigurations: List<VariantConfiguration>,
        buildIdsForVariants: Map<String, String>,
    ): List<VariantStaticData> {
        return buildVariantStaticMetadata(configuredVariantConfigurations, buildIdsForVariants)
    }

    /**
     * Every field is read at call time, and each call makes a new metadataRequestId, so two
     * snapshots never share an ID.
     */
    private fun buildStaticData(
        project: Project,
        systemWrapper: SystemWrapper,
        swazzlerConfiguration: SwazzlerConfiguration,
        variantConfigurations: List<VariantConfiguration>,
        buildIdsForVariants: Map<String, String>,
    ): BuildStaticData = BuildStaticData(
        metadataRequestId = getMetadataRequestId(),
        variantMetadata = buildVariantStaticMetadata(variantConfigurations,
            buildIdsForVariants),
        swazzlerVersion = "5.9.0",
        gradleVersion = getGradleVersion(project),
        androidPluginVersion = getAgpVersion(),
        isBuildCacheEnabled = project.isBuildCacheEnabled(),
        isAgpBuildCacheEnabled = project.isAgpBuildCacheEnabled(),
        isGc2Enabled = project.isConfigurationCacheEnabled(),
        buildCommand = getUserGradleCommand(project),
        buildGradleParallel = project.isParallelExecutionEnabled(),
        buildGradleJvmArgs = project.getJvmArgs(),
        operatingSystem = getOperatingSystem(systemWrapper),
        jre = getJreVersion(systemWrapper),
        jdk = getJdkVersion(systemWrapper),
        buildEnvironment = getBuildEnvironment(systemWrapper),
        useAdvancedTransformer = swazzlerConfiguration.shouldUseNewDependencyInstaller(),
        useAsmTransformApi = project.getUseAsmTransformApi()
    )

    /**
     * Produces one entry per configuration, in list order, with duplicates kept. Build IDs are
     * looked up by variantName. For example, configs "debug" and "release" with the map {"debug"
     * -> "a1"} give release a null buildId.
     */
    private fun buildVariantStaticMetadata(
        allVariantConfigurations: List<VariantConfiguration>,
        buildIdsForVariants: Map<String, String>
    ): List<VariantStaticData> = allVariantConfigurations.map {
        VariantStaticData(
            variantName = it.variantName,
            appId = it.appId,
            buildId = buildIdsForVariants[it.variantName],
            variantVersion = it.variantVersion
        )
    }

    private fun getMetadataRequestId(): String {
        return UUID.randomUUID().toString()
    }

    private fun getGradleVersion(project: Project): String {
        return project.gradle.gradleVersion
    }

    private fun getAgpVersion(): String {
        // Uses the AGP version the plugin is currently running with.
        return AgpVersion.CURRENT.version.toString()
    }

    private fun getUserGradleCommand(project: Project): String {
        // Requested task names are joined by spaces: ["clean", "assembleDebug"] becomes "clean
        // assembleDebug". If no tasks were named, the result is an empty string.
        return project.gradle.startParameter.taskNames.joinToString(separator = " ")
    }

    private fun getOperatingSystem(systemWrapper: SystemWrapper): String {
        val osName = systemWrapper.getProperty("os.name").orEmpty()
        val osVersion = systemWrapper.getProperty("os.version").orEmpty()
        val osArch = systemWrapper.getProperty("os.arch").orEmpty()
        // A missing property becomes an empty string, but the spaces remain. For example, only
        // os.name "Linux" gives "Linux  " with two trailing spaces.
        return "$osName $osVersion $osArch"
    }

    private fun getJreVersion(systemWrapper: SystemWrapper): String {
        // Missing properties give an empty string, never null. Note that this reads
        // java.runtime.version while getJdkVersion reads java.version.
        return systemWrapper.getProperty("java.runtime.version").orEmpty()
    }

    private fun getJdkVersion(systemWrapper: SystemWrapper): String {
        return systemWrapper.getProperty("java.version").orEmpty()
    }

    private fun getBuildEnvironment(systemWrapper: SystemWrapper): String {
        // The first match wins. An IDE build that also has LOGIN_SHELL set is reported with the
        // IDE platform, not "Console".
        return when {
            systemWrapper.isEnvironmentIdea -> systemWrapper.ideaPlatform
            systemWrapper.isEnvironmentConsole -> "Console"
            systemWrapper.isEnvironmentUnity -> "Unity"
            else -> "Unknown"
        }
    }

    /**
     * True only when the idea.active property is present and not blank.
     */
    private val SystemWrapper.isEnvironmentIdea: Boolean
        get() = !getProperty("idea.active").isNullOrBlank()

    /**
     * Falls back to "Idea" only when idea.paths.selector is absent.
     */
    private val SystemWrapper.ideaPlatform: String
        get() = getProperty("idea.paths.selector") ?: "Idea"

    /**
     * Detected solely by a non-blank LOGIN_SHELL environment variable.
     */
    private val SystemWrapper.isEnvironmentConsole: Boolean
        get() = !getenv("LOGIN_SHELL").isNullOrBlank()

    private val SystemWrapper.isEnvironmentUnity: Boolean
        get() {
            val userDir = getProperty("user.dir")
            val bundleId = getenv("__CFBundleIdentifier")
            // && binds tighter than ||. So this is true either when user.dir ends with the
            // launcher path suffix, or when __CFBundleIdentifier equals the fixed identifier. A
            // null user.dir simply counts as false.
            return userDir?.endsWith("Temp/gradleOut/launcher") == true ||
                bundleId != null && bundleId == "com.unity3d.unityhub"
        }
}

package io.embrace.android.gradle.swazzler.plugin

import com.android.build.api.instrumentation.InstrumentationScope
import org.gradle.api.Project
import org.gradle.api.internal.StartParameterInternal

internal const val EMBRACE_LOG_LEVEL = "embrace.logLevel"
internal const val EMBRACE_USE_ASM_TRANSFORM_API = "embrace.useAsmTransformApi"
internal const val EMBRACE_INSTRUMENTATION_SCOPE = "embrace.instrumentationScope"
internal const val EMBRACE_DISABLE_COLLECT_BUILD_DATA = "embrace.disableCollectBuildData"
internal const val ANDROID_BUILD_CACHE = "android.enableBuildCache"
internal const val GRADLE_CONFIGURATION_CACHE = "org.gradle.unsafe.configuration-cache"
internal const val GRADLE_JVM_ARGS = "org.gradle.jvmargs"
internal const val EMBRACE_TEST_CHECKPOINTS = "embrace.testingCheckpoints"
internal const val EMBRACE_BASE_URL = "embrace.baseUrl"

/**
 * Returns the embrace.logLevel property.
 */
internal fun Project.getLogLevel(): String? = properties[EMBRACE_LOG_LEVEL] as String?

/**
 * Returns the embrace.useAsmTransformApi property; true unless it is set to "false".
 */
internal fun Project.getUseAsmTransformApi(): Boolean {
    val property = properties[EMBRACE_USE_ASM_TRANSFORM_API] as String?
    return if (!property.isNullOrBlank() && property.equals("false", true)) {
        false
    } else {
        true
    }
}

internal fun Project.getInstrumentationScope(): InstrumentationScope? {
    val property = properties[EMBRACE_INSTRUMENTATION_SCOPE] as String?
    return if (!property.isNullOrBlank()) {
        try {
            // Matching ignores case because the value is upper-cased first, so "all" and "ALL"
            // both give InstrumentationScope.ALL.
            InstrumentationScope.valueOf(property.toUpperCase())
        } catch (e: IllegalArgumentException) {
            // An unknown value stops the build and lists the allowed scopes, rather than quietly
            // falling back to the default.
            throw RuntimeException(
                "Please check that $EMBRACE_INSTRUMENTATION_SCOPE property in " +
                        "gradle.properties file is one of the allowed values from ${InstrumentationScope.values().joinToString()}",
                e
            )
        }
    } else {
        // A missing or blank property gives null, which leaves the scope choice to the caller.
        null
    }
}

/**
 * Matching is exact and case-sensitive: "TRUE" or " true" counts as off.
 */
internal fun Project.isTestCheckpointsEnabled(): Boolean =
    properties[EMBRACE_TEST_CHECKPOINTS] as String? == "true"

/**
 * Returns whether the embrace.disableCollectBuildData property is set to true.
 */
internal fun Project.isCollectBuildDataDisabled(): Boolean =
    properties[EMBRACE_DISABLE_COLLECT_BUILD_DATA] as String? == "true"


/**
 * Returns whether the build cache is enabled or not.
 */
internal fun Project.isBuildCacheEnabled(): Boolean = gradle.startParameter.isBuildCacheEnabled

/**
 * Returns whether the android.enableBuildCache property is set to true (or if it is not set at all, which defaults to true).
 */
internal fun Project.isAgpBuildCacheEnabled(): Boolean =
    properties[ANDROID_BUILD_CACHE] as String? != "false"

/**
 * Returns if the gradle configuration cache is enabled. Relies on Gradle's internal
 * StartParameterInternal class.
 */
internal fun Project.isConfigurationCacheEnabled(): Boolean {
    // Any Throwable, including a failed cast when the start parameter is not
    // StartParameterInternal, gives false.
    return try {
        (gradle.startParameter as StartParameterInternal).configurationCache.get()
    } catch (ignored: Throwable) {
        // fall back to false if the internal API is unavailable
        false
    }
}

/**
 * Returns if parallel execution is enabled
 */
internal fun Project.isParallelExecutionEnabled(): Boolean =
    gradle.startParameter.isParallelProjectExecutionEnabled

/**
 * An empty string, not null, means the property is unset.
 */
internal fun Project.getJvmArgs(): String = properties[GRADLE_JVM_ARGS] as String? ?: ""

internal fun Project.getBaseUrl(): String? = properties[EMBRACE_BASE_URL] as String?

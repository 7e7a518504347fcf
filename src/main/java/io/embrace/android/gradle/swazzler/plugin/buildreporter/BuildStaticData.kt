package io.embrace.android.gradle.swazzler.plugin.buildreporter

import java.io.Serializable

/**
 * Build and environment data, collected once per build and sent before the dynamic data, which
 * refers to it by [metadataRequestId].
 */
data class BuildStaticData(
    val metadataRequestId: String,
    val variantMetadata: List<VariantStaticData>?,
    val swazzlerVersion: String,
    val gradleVersion: String,
    val androidPluginVersion: String,
    val isBuildCacheEnabled: Boolean,
    val isAgpBuildCacheEnabled: Boolean,
    val isGc2Enabled: Boolean,
    val buildCommand: String,
    val buildGradleParallel: Boolean,
    val buildGradleJvmArgs: String,
    val operatingSystem: String,
    val jre: String,
    val jdk: String,
    val buildEnvironment: String,
    val useAdvancedTransformer: Boolean,
    val useAsmTransformApi: Boolean
) : Serializable

package io.embrace.android.gradle.swazzler.plugin.buildreporter

import java.io.Serializable

/**
 * What the static build data tells about one variant.
 */
data class VariantStaticData(
    val variantName: String?,
    val appId: String?,
    val buildId: String?,
    val variantVersion: String?
) : Serializable

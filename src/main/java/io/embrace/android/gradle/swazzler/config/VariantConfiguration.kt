package io.embrace.android.gradle.swazzler.config

import io.embrace.android.gradle.swazzler.config.unity.UnityConfig
import java.io.Serializable

/**
 * The Embrace configuration of one variant, read from embrace-config.json or the embrace {} extension.
 */
data class VariantConfiguration(
    val appId: String?,
    val apiToken: String?,
    val ndkEnabled: Boolean?,
    val sdkConfig: String?,
    val unityConfig: UnityConfig?,
    val variantName: String?,
    val variantVersion: String?
) : Serializable

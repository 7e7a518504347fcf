/*
 * Holds the NDK flag, project type and optional Unity symbols directory as one serializable value.
 */
package io.embrace.android.gradle.swazzler.config.smart

import io.embrace.android.gradle.swazzler.config.unity.UnitySymbolsDir
import io.embrace.android.gradle.swazzler.util.ProjectType

import java.io.Serializable

data class SmartConfiguration(
    val ndkEnabled: Boolean,
    val projectType: ProjectType,
    val unitySymbolsDir: UnitySymbolsDir?
) : Serializable

package io.embrace.android.gradle.swazzler.config.unity

import java.io.File
import java.io.Serializable

/**
 * The folder of the native symbols that a Unity export holds.
 */
data class UnitySymbolsDir(
    val unitySymbolsDir: File?,
    val isDirPresent: Boolean
) : Serializable

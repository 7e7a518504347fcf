package io.embrace.android.gradle.swazzler.plugin.transform

/**
 * A jar input of the transform: [jarName] is its input name, which the jar skip list and the smart
 * swazzling rules match against.
 */
data class JarInfo(val jarName: String)

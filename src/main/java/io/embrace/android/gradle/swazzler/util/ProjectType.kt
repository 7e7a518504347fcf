package io.embrace.android.gradle.swazzler.util

/**
 * The kind of app being built, which decides smart defaults such as the NDK upload.
 */
enum class ProjectType { UNITY, NATIVE, OTHER }

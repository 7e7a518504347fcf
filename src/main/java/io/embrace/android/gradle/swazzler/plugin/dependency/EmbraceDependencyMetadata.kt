/*
 * Describes Embrace libraries by group, artefact and version, with one subclass per library that
 * fixes the io.embrace group and its own artefact name. Each subclass takes a version and falls
 * back to the built-in default when none is given.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency

private const val EMBRACE_GROUP = "io.embrace"
private const val DEFAULT_EMBRACE_VERSION = "5.9.0"

/**
 * Coordinates of an Embrace library the plugin can add to a project.
 */
sealed class EmbraceDependencyMetadata(
    val group: String,
    val artefact: String,
    val version: String
) {

    /** The `group:artefact:version` notation Gradle accepts. */
    fun gradleShortNomenclature(): String = "$group:$artefact:$version"

    /**
     * JvmOverloads gives Java callers a no-argument constructor that uses the default version.
     */
    class Core @JvmOverloads constructor(version: String = DEFAULT_EMBRACE_VERSION) :
        EmbraceDependencyMetadata(EMBRACE_GROUP, "embrace-android-sdk", version)

    class OkHttp @JvmOverloads constructor(version: String = DEFAULT_EMBRACE_VERSION) :
        EmbraceDependencyMetadata(EMBRACE_GROUP, "embrace-android-okhttp3", version)

    class Volley @JvmOverloads constructor(version: String = DEFAULT_EMBRACE_VERSION) :
        EmbraceDependencyMetadata(EMBRACE_GROUP, "embrace-android-volley", version)
}

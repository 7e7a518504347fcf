/*
 * Looks up a build id by variant name, and lists all known ids.
 */
package io.embrace.android.gradle.swazzler.plugin.buildid

interface BuildIdProvider {
    fun getBuildIdFor(variantName: String?): String?
    fun getAllBuildIds(): Map<String, String>
}

/*
 * Shares one build id provider across a build as a Gradle build service; both lookups forward to a
 * delegate created on first use.
 */
package io.embrace.android.gradle.swazzler.plugin.buildid

import com.google.common.annotations.VisibleForTesting
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters

abstract class BuildIdProviderBuildService : BuildIdProvider, BuildService<BuildServiceParameters.None>, AutoCloseable {

    /**
     * Delegate provider, created on first use.
     */
    private val delegate by lazy { initializeDelegateBuildIdProvider() }

    override fun getBuildIdFor(variantName: String?): String? = delegate.getBuildIdFor(variantName)

    override fun getAllBuildIds(): Map<String, String> = delegate.getAllBuildIds()

    override fun close() {}

    /**
     * Overridable for tests; the lazy delegate calls it once, at the first lookup.
     */
    @VisibleForTesting
    protected open fun initializeDelegateBuildIdProvider(): DefaultBuildIdProvider = DefaultBuildIdProvider()
}

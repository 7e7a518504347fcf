package io.embrace.android.gradle.swazzler.plugin.buildreporter

import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.plugin.buildid.DefaultBuildIdProvider
import org.gradle.api.Task
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Provider

/**
 * Sends information about the build to server-side endpoints when build services are not supported.
 */
public class BuildReporterForOldGradle(
    private val variantConfigurationsProperty: ListProperty<VariantConfiguration>,
    private val buildDataSender: BuildDataSender,
    private val buildIdProvider: Provider<DefaultBuildIdProvider>
) : BuildReporter {

    /**
     * Task configuration, warnings and exceptions are not reported on old Gradle; only static data
     * is sent.
     */
    override fun configureTask(task: Task) {
        // No-op for old Gradle
    }

    override fun onWarning(warning: String) {
        // No-op for old Gradle
    }

    override fun onException(exception: Exception) {
        // No-op for old Gradle
    }

    /**
     * Sends the static data, filling in variant metadata when it is missing.
     */
    override fun reportStaticData(staticData: BuildStaticData) {
        // Data collected at configuration time has no variants, so variant metadata is rebuilt
        // here from the final configurations and build ids.
        val fullStaticData = if (staticData.variantMetadata.isNullOrEmpty()) {
            // Build ids are looked up by variant name; a variant with no id gets a null buildId.
            staticData.copy(
                variantMetadata = BuildStaticDataCollector.collectVariantData(
                    configuredVariantConfigurations = variantConfigurationsProperty.get(),
                    buildIdsForVariants = buildIdProvider.get().getAllBuildIds()
                )
            )
        } else {
            staticData
        }
        // Sending happens only from the buildFinished hook set up by the factory.
        buildDataSender.sendStaticData(fullStaticData)
    }

    override fun reportDynamicData(metadataRequestId: String) {
        // no-op
    }
}

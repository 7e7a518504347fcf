/*
 * Chooses how build metadata is reported for a project. If collection is disabled it returns a
 * no-op reporter. Otherwise it collects static data once, during configuration, and uses one of
 * two paths. Where build services are supported, the data goes into the parameters of a shared
 * service that receives task-completion events. On older Gradle, the data is captured by a
 * buildFinished closure and sent by a BuildReporterForOldGradle. The function registers services
 * and listeners, so it must run while the build is being configured.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzlerConfiguration
import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.plugin.isCollectBuildDataDisabled
import io.embrace.android.gradle.swazzler.plugin.isTestCheckpointsEnabled
import io.embrace.android.gradle.swazzler.plugin.buildid.BuildIdProvider
import io.embrace.android.gradle.swazzler.plugin.buildid.BuildIdProviderBuildService
import io.embrace.android.gradle.swazzler.plugin.buildid.DefaultBuildIdProvider
import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper
import io.embrace.android.gradle.swazzler.util.SystemWrapper
import org.gradle.api.Project
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Provider

/**
 * A simple factory for creating instances of [BuildReporter]. Chooses the correct instance to
 * ensure compatibility across a wide range of Gradle versions.
 */
public class BuildReporterFactory(
    private val buildDataSender: BuildDataSender,
    private val systemWrapper: SystemWrapper,
    private val swazzlerConfiguration: SwazzlerConfiguration,
    private val buildIdProvider: Provider<BuildIdProvider>
) {

    /**
     * Creates a new build reporter for the current environment if build metadata is enabled,
     * otherwise return a no op reporter.
     */
    @Suppress("UNCHECKED_CAST")
    public fun buildReporter(
        project: Project,
        variantConfigurationsProperty: ListProperty<VariantConfiguration>
    ): Provider<out BuildReporter> {
        // When disabled, the no-op reporter is still wrapped in a property, so callers always get
        // a Provider and no static data is collected.
        return if (project.isCollectBuildDataDisabled()) {
            project.objects.property(NoopBuildReporter::class.java).value(NoopBuildReporter())
        } else {
            // No variant configurations or build IDs are passed, so variantMetadata is an empty
            // list at this point. The flag was checked just above, so this is not null in
            // practice.
            val staticData = BuildStaticDataCollector.collect(
                project = project,
                systemWrapper = systemWrapper,
                swazzlerConfiguration = swazzlerConfiguration
            )

            if (GradleCompatibilityHelper.isBuildServiceSupported()) {
                val reporterServiceName = BuildInfoReporterService::class.java.name
                // The class name is the registration key, so every project in the build shares one
                // service. If the service is already registered, Gradle ignores this configure
                // action, and the parameters come from the first registering project.
                val registry = project.gradle.sharedServices.registerIfAbsent(
                    reporterServiceName,
                    BuildInfoReporterService::class.java
                ) { serviceSpec ->
                    serviceSpec.parameters { params ->
                        params.getIsCollectBuildDataDisabled().set(project.isCollectBuildDataDisabled())
                        params.getIsTesting().set(project.isTestCheckpointsEnabled())
                        params.buildStaticData.set(staticData)
                        // The ListProperty itself is passed rather than its current value, so
                        // variants added after this call are still seen when the service reads it.
                        params.allVariantConfigurations.set(variantConfigurationsProperty)
                        // This unchecked cast requires that the injected provider really yields a
                        // BuildIdProviderBuildService. Any other type only fails when the
                        // parameter is resolved.
                        params.buildIdProviderBuildService.set(
                            buildIdProvider as Provider<BuildIdProviderBuildService>
                        )
                    }
                }

                // Register the service for task completion events when the registry is available.
                project.objects
                    .newInstance(BuildEventsListenerRegistryProvider::class.java)
                    .buildEventsListenerRegistry?.onTaskCompletion(registry)

                // Gradle creates the service lazily, the first time this provider is queried.
                registry
            } else {
                val reporterInstance = BuildReporterForOldGradle(
                    variantConfigurationsProperty = variantConfigurationsProperty,
                    buildDataSender = buildDataSender,
                    buildIdProvider = buildIdProvider as Provider<DefaultBuildIdProvider>
                )
                // The disabled flag is read again when the build ends. A null staticData is
                // skipped rather than sent.
                project.gradle.buildFinished {
                    if (!project.isCollectBuildDataDisabled()) {
                        // By now variants and build IDs are known, so reportStaticData can fill in
                        // the empty variantMetadata.
                        staticData?.let { data -> reporterInstance.reportStaticData(data) }
                    }
                }
                project.objects.property(BuildReporterForOldGradle::class.java)
                    .value(reporterInstance)
            }
        }
    }
}

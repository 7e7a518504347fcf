/*
 * Writes generated resources for one variant into build/generated/embrace/res/<variant dirName>.
 * onInit fixes that output directory from the variant data stored by GradleTask.init. The
 * annotated inputs (variant configuration, build id, smart configuration) and the output directory
 * drive Gradle's up-to-date checks. onRun hands all of them to
 * ResourceInjector.writeBuildInfoFile. Only IOException is turned into TaskException here; any
 * other exception propagates to GradleTask.run.
 */
package io.embrace.android.gradle.swazzler.plugin.task

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.config.smart.SmartConfiguration
import io.embrace.android.gradle.swazzler.plugin.task.configuration.BuildIdAware
import io.embrace.android.gradle.swazzler.plugin.task.configuration.SmartConfigurationAware
import io.embrace.android.gradle.swazzler.plugin.task.configuration.VariantConfigurationAware
import io.embrace.android.gradle.swazzler.service.sentry.SentryManager

import java.io.IOException

import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.OutputDirectory

open class ResourceInjectionTask : GradleTask(),
    BuildIdAware,
    VariantConfigurationAware,
    SmartConfigurationAware {

    private val logger = Logger.newLogger(ResourceInjectionTask::class.java)

    companion object {
        const val NAME = "injectEmbraceResources"
        private const val GENERATED_RESOURCE_PATH = "generated/embrace/res"
    }

    @get:OutputDirectory
    val generatedEmbraceResourcesDirectory: DirectoryProperty = getObjects().directoryProperty()

    @get:Input
    override val variantConfiguration: Property<VariantConfiguration> = getObjects()
        .property(VariantConfiguration::class.java)

    @get:Input
    override val buildId: Property<String> = getObjects()
        .property(String::class.java)

    @get:Input
    override val smartConfiguration: Property<SmartConfiguration> = getObjects()
        .property(SmartConfiguration::class.java)

    /**
     * Runs from GradleTask.init after any configuration action, so variantInfo is already set;
     * e.g. dirName "debug" gives "generated/embrace/res/debug" under the build directory.
     */
    override fun onInit() {
        val variantDir: String = variantInfo.get().dirName
        val dirPath = "$GENERATED_RESOURCE_PATH/$variantDir"
        // buildDirectory.dir returns a provider, so the path is resolved lazily and follows any
        // later change to the build directory.
        generatedEmbraceResourcesDirectory.set(project.layout.buildDirectory.dir(dirPath))
        logger.info("Build info directory generated in the following path:" + dirPath)
    }

    /**
     * Every get() below throws if its property was never set, so all inputs must be configured
     * before execution.
     */
    override fun onRun() {
        try {
            val injector = ResourceInjector()
            injector.writeBuildInfoFile(
                generatedEmbraceResourcesDirectory.asFile.get(),
                variantConfiguration.get(),
                variantInfo.get(),
                buildId.get(),
                smartConfiguration.get()
            )
        } catch (ex: IOException) {
            // Reported before wrapping so Sentry receives the underlying IOException rather than
            // the TaskException.
            SentryManager.getInstance().sendException(ex)
            throw TaskException("The build info file generation failed.", ex)
        }
    }
}

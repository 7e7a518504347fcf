/*
 * Base for variant-specific Gradle tasks, run in two phases. At configuration, init stores the
 * variant and its VariantData, runs an optional configuration action and then the subclass hook
 * onInit. At execution, Gradle calls run, which wraps the subclass's onRun with logging, Sentry
 * breadcrumbs and test checkpoints. Failures in either phase are reported to SentryManager and
 * TestCheckpoints; init wraps them in TaskException, while run rethrows them unchanged. init must
 * come first, because run reads variantInfo.get().
 */
package io.embrace.android.gradle.swazzler.plugin.task

import com.android.build.gradle.api.ApplicationVariant

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.constant.TestCheckpoints
import io.embrace.android.gradle.swazzler.di.DependencyInjectionAware
import io.embrace.android.gradle.swazzler.di.DependencyInjectionProvider
import io.embrace.android.gradle.swazzler.plugin.model.VariantData
import io.embrace.android.gradle.swazzler.plugin.task.configuration.VariantAware
import io.embrace.android.gradle.swazzler.service.sentry.SentryManager

import javax.inject.Inject

import org.gradle.api.Action
import org.gradle.api.DefaultTask
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction

/**
 * LeakingThis is suppressed because the field initializers below call the open getObjects() while
 * the object is still being constructed.
 */
@Suppress("LeakingThis")
abstract class GradleTask : DefaultTask(), DependencyInjectionAware, VariantAware {

    private val logger = Logger.newLogger(GradleTask::class.java)

    @Inject
    open fun getObjects(): ObjectFactory {
        throw UnsupportedOperationException()
    }

    override val dependencyInjectionProvider: Property<DependencyInjectionProvider> = getObjects()
        .property(DependencyInjectionProvider::class.java)

    @Suppress("DEPRECATION")
    @Deprecated("Use VariantData instead")
    @Internal
    protected lateinit var variant: ApplicationVariant

    override val variantInfo: Property<VariantData> = getObjects()
        .property(VariantData::class.java)

    /**
     * Called once per task when the task is realized; a failure here aborts configuration with the
     * original exception as cause.
     */
    @Throws(TaskException::class)
    fun <T : GradleTask> init(
        variant: ApplicationVariant,
        variantData: VariantData,
        configurationAction: Action<T>?
    ) {
        @Suppress("DEPRECATION")
        this.variant = variant
        this.variantInfo.set(variantData)

        logger.debug(
            "Task=${name} for variant=${variantData.name} is starting to get configured."
        )
        try {
            // The cast to T is unchecked, so a T that does not match the real task class fails
            // only inside the action, and is then wrapped like any other exception.
            @Suppress("UNCHECKED_CAST")
            configurationAction?.execute(this as T)
            onInit()
        } catch (e: Exception) {
            TestCheckpoints.exception(e)
            SentryManager.getInstance().sendException(e)
            throw TaskException("An exception was thrown while initializing task: ${name}", e)
        }
    }

    @TaskAction
    fun run() {
        try {
            val msg =
                "Task=${name} for variant=${variantInfo.get().name} is starting execution."
            SentryManager.getInstance().addBreadcrumb(msg)
            logger.debug(msg)
            onRun()
            // Reached only when onRun returns normally, so tests can tell completed runs from
            // failed ones.
            TestCheckpoints.executed(name)
            SentryManager.getInstance().addBreadcrumb(
                "Task=${name} for variant=${variantInfo.get().name} finished execution."
            )
        } catch (e: Exception) {
            SentryManager.getInstance().sendException(e)
            TestCheckpoints.exception(e)
            // Rethrown unchanged so Gradle fails the build with the original exception.
            throw e
        }
    }

    open fun onInit() {
        // to be implemented by subclasses
    }

    abstract fun onRun()

}

/*
 * Registers a GradleTask per variant lazily through tasks.register. The configuration block runs
 * only when Gradle realizes the task, and it calls init before the task can execute. The
 * "registered" checkpoint fires immediately; "configured" fires only after realization and a
 * successful init.
 */
package io.embrace.android.gradle.swazzler.plugin.task

import com.android.build.gradle.api.ApplicationVariant

import io.embrace.android.gradle.swazzler.constant.TestCheckpoints
import io.embrace.android.gradle.swazzler.plugin.model.VariantData

import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.tasks.TaskProvider

/**
 * Registers the [GradleTask] to Gradle, providing specific configuration needed
 * to properly initialize and operate the task.
 */
fun <T : GradleTask> Project.registerTask(
    name: String,
    taskClass: Class<T>,
    variant: ApplicationVariant,
    configurationAction: Action<T>? = null
): TaskProvider<T> {
    // The variant name's first letter is capitalized and appended, e.g. "injectEmbraceResources"
    // with variant "release" gives "injectEmbraceResourcesRelease".
    val taskName = name + variant.name.capitalize()
    logger.info("Registering task=$taskName")
    // Because the lambda runs only on realization, a failure in init surfaces when the task is
    // first needed, not here.
    val provider = tasks.register(taskName, taskClass) {
        logger.info("Task=$taskName has been realized.")
        it.init(
            variant = variant,
            variantData = VariantData.from(variant),
            configurationAction = configurationAction
        )
        TestCheckpoints.configured(taskName)
        logger.debug("Task=$taskName configured.")
    }
    TestCheckpoints.registered(taskName)
    logger.debug("Task=$taskName registered.")
    return provider
}

package io.embrace.android.gradle.swazzler.plugin.registration

import io.embrace.android.gradle.swazzler.plugin.model.VariantData
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.UnknownTaskException
import org.gradle.api.tasks.TaskProvider

/**
 * Whether the task [name] registered for the variant (the name followed by the capitalized
 * variant name) exists.
 */
fun isTaskRegistered(project: Project, name: String, variantData: VariantData): Boolean =
    project.tasks.names.contains(name + variantData.name.capitalize())

/**
 * A provider counts as registered just by being non-null, which is what tryGetTaskProvider returns
 * for a known task.
 */
fun isTaskRegistered(taskProvider: TaskProvider<*>?): Boolean = taskProvider != null

/**
 * The provider of the task called [name], or null when the project has none.
 */
fun tryGetTaskProvider(project: Project, name: String): TaskProvider<Task>? =
    try {
        // named throws for an unknown name; the catch turns that into null.
        project.tasks.named(name)
    } catch (e: UnknownTaskException) {
        null
    }

/*
 * Lets a task receive the shared provider as a Property; @Internal keeps it out of the task's
 * up-to-date inputs.
 */
package io.embrace.android.gradle.swazzler.di

import org.gradle.api.Task
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Internal

/**
 * Task that receives the shared [DependencyInjectionProvider].
 */
interface DependencyInjectionAware : Task {
    @get:Internal
    val dependencyInjectionProvider: Property<DependencyInjectionProvider>
}

/*
 * Exposes the swazzler {} settings as lazy Gradle properties created from the project's object
 * factory. No convention is set here, so an unset property has no value until a build script
 * assigns one.
 */
package io.embrace.android.gradle.swazzler.plugin.extension

import org.gradle.api.Project
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property

/**
 * The `swazzler {}` block of a build script.
 */
abstract class SwazzlerExtension(project: Project) {
    /**
     * Every property below is created from this one object factory.
     */
    private val objects = project.objects

    val forceIncrementalOverwrite: Property<Boolean> = objects.property(Boolean::class.java)
    val forceOkHttpWrapperInjection: Property<Boolean> = objects.property(Boolean::class.java)
    val forceVolleyWrapperInjection: Property<Boolean> = objects.property(Boolean::class.java)
    val disableDependencyInjection: Property<Boolean> = objects.property(Boolean::class.java)
    val disableRNBundleRetriever: Property<Boolean> = objects.property(Boolean::class.java)
    val encodeExtractedFileNames: Property<Boolean> = objects.property(Boolean::class.java)
    val useNewDependencyInstaller: Property<Boolean> = objects.property(Boolean::class.java)
    val instrumentOkHttp: Property<Boolean> = objects.property(Boolean::class.java)
    val instrumentVolley: Property<Boolean> = objects.property(Boolean::class.java)
    val instrumentOnClick: Property<Boolean> = objects.property(Boolean::class.java)
    val instrumentOnLongClick: Property<Boolean> = objects.property(Boolean::class.java)
    val instrumentWebview: Property<Boolean> = objects.property(Boolean::class.java)
    /**
     * The advice text in IronSourceIssue tells users to set jarSkipList and classSkipList to keep
     * a library out of swazzling. Like the other properties here, an unset list has no value
     * rather than an empty one.
     */
    val jarSkipList: ListProperty<String> = objects.listProperty(String::class.java)
    val classSkipList: ListProperty<String> = objects.listProperty(String::class.java)
    val disabledSwazzlingVariants: ListProperty<String> = objects.listProperty(String::class.java)
}

/*
 * Registers, for each application variant, a task that uploads native symbols, and decides at task
 * configuration time whether it runs and what it must follow. execute returns early if the task
 * already exists for the variant. Otherwise it registers the task with the plugin config and
 * Android extension, and makes the variant's merge-resources task depend on it. It then adds a
 * configure action that disables the task when smartConfiguration has NDK off, or otherwise orders
 * it after Unity JNI merge tasks or the native external build task. Any exception is logged,
 * reported and rethrown.
 */
package io.embrace.android.gradle.swazzler.plugin.registration

import com.android.build.gradle.AppExtension
import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.config.Config
import io.embrace.android.gradle.swazzler.constant.TestCheckpoints
import io.embrace.android.gradle.swazzler.plugin.model.VariantData
import io.embrace.android.gradle.swazzler.plugin.task.NdkUploadTask
import io.embrace.android.gradle.swazzler.plugin.task.registerTask
import io.embrace.android.gradle.swazzler.service.sentry.SentryManager
import io.embrace.android.gradle.swazzler.util.ProjectType
import org.gradle.api.Action
import org.gradle.api.Project

/**
 * Task registration logic for native symbols upload.
 * @param project Top level project container representing the application being built by Gradle
 * @param androidExtension The Gradle android extension object
 * @param configuration Plugin configuration
 */
class NdkUploadTaskRegistration(
    val project: Project,
    val androidExtension: AppExtension,
    val configuration: Config
) : Action<ApplicationVariant> {

    private val logger: Logger<Any> = Logger.newLogger(NdkUploadTaskRegistration::class.java)

    /**
     * Called once per variant passed to this Action, so everything below is scoped to that one
     * variant's task names.
     */
    override fun execute(variant: ApplicationVariant) {
        val variantData = VariantData.from(variant)
        logger.debug("Starting to execute NdkUploadTaskRegistration for variant=${variantData.name}")
        logger.debug("Ndk has been detected.")

        // Uses the same "ndkUploadTask" name registered below, so a second call for the same
        // variant leaves the existing task and its wiring untouched.
        if (isTaskRegistered(project, "ndkUploadTask", variantData)) {
            logger.debug(
                "NDK symbols upload task found for variant ${variantData.name} in the task graph. " +
                    "Skipping task registration."
            )
            return
        }

        try {

            // The registration action supplies configuration and androidExtension to the task's
            // properties; the configure action below reads smartConfiguration from the task rather
            // than from these fields.
            val ndkUploadTask = project.registerTask(
                "ndkUploadTask",
                NdkUploadTask::class.java,
                variant,
                Action { task ->
                    task.configurationProperty.set(configuration)
                    task.androidExtensionProperty.set(androidExtension)
                }
            )

            // This edge makes every resource merge for the variant pull in the upload task. A task
            // that should not upload is therefore switched off through isEnabled rather than by
            // removing the edge.
            variant.mergeResourcesProvider
                .configure(
                    { task ->
                        task.dependsOn(ndkUploadTask)
                    }
                )
            logger.debug("Depends on successfully added")

            logger.debug("Will attempt to configure task=${ndkUploadTask.name}")
            // Configure actions run only when Gradle realizes the task, so the NDK and
            // project-type checks below see the task's configuration at that point, not at
            // registration.
            ndkUploadTask.configure(
                Action { ndkUploadTask ->
                    logger.debug("Starting to configure NdkUploadTask")
                    // A disabled task stays in the graph through the merge-resources dependency
                    // but Gradle skips its action.
                    if (!ndkUploadTask.smartConfiguration.get().ndkEnabled) {
                        logger.debug("Ndk is not enabled. There is no need to configure NdkUploadTask, disabling it.")
                        ndkUploadTask.isEnabled = false
                        return@Action
                    }

                    // Only UNITY and NATIVE get an ndkType and ordering; any other project type
                    // leaves ndkType as initialised and only logs.
                    when (ndkUploadTask.smartConfiguration.get().projectType) {
                        ProjectType.UNITY -> {
                            logger.debug("Configuring ndk for unity")
                            ndkUploadTask.ndkType = NdkUploadTask.NdkType.UNITY
                            // For a variant named "release" this gives
                            // "mergeReleaseJniLibFolders"; the two names below become
                            // "transformNativeLibsWithMergeJniLibsForRelease" and
                            // "mergeReleaseNativeLibs".
                            val mergeJniLibFoldersTaskName = "merge" + variantData.name.capitalize() + "JniLibFolders"
                            val mergeJniLibrariesTask = tryGetTaskProvider(project, mergeJniLibFoldersTaskName)
                            if (mergeJniLibrariesTask != null) {
                                logger.debug("task=$mergeJniLibFoldersTaskName successfully found")
                            } else {
                                logger.debug("task=$mergeJniLibFoldersTaskName not found")
                            }
                            val transformNativeLibsTaskName =
                                "transformNativeLibsWithMergeJniLibsFor" + variantData.name.capitalize()
                            val transformJniLibrariesTask = tryGetTaskProvider(project, transformNativeLibsTaskName)
                            if (transformJniLibrariesTask != null) {
                                logger.debug("task=$transformNativeLibsTaskName successfully found")
                            } else {
                                logger.debug("task=$transformNativeLibsTaskName not found")
                            }
                            val mergeNativeLibsTaskName = "merge" + variantData.name.capitalize() + "NativeLibs"
                            val mergeNativeLibsTask = tryGetTaskProvider(project, mergeNativeLibsTaskName)

                            if (mergeNativeLibsTask != null) {
                                logger.debug("task=$mergeNativeLibsTaskName successfully found")
                            } else {
                                logger.debug("task=$mergeNativeLibsTaskName not found")
                            }

                            // Ordering is applied only when the JNI folder merge task is
                            // registered. If it is missing, no ordering is set even when a
                            // native-libs merge task exists.
                            if (isTaskRegistered(mergeJniLibrariesTask)) {
                                logger.debug("task=${mergeJniLibrariesTask?.name} is registered")
                                if (isTaskRegistered(transformJniLibrariesTask)) {
                                    logger.debug("task=${transformJniLibrariesTask?.name} is registered")
                                    logger.debug("NdkUploadTask must run after mergeJniLibrariesTask")
                                    // mustRunAfter only orders the two tasks when both are
                                    // scheduled; it does not make the upload task cause
                                    // mergeJniLibrariesTask to run. When the transform task
                                    // exists, the ordering target is still the JNI folder merge
                                    // task, not the transform task.
                                    ndkUploadTask.mustRunAfter(mergeJniLibrariesTask)
                                    logger.debug("Successfully set NdkUploadTask to run after mergeJniLibrariesTask")
                                } else if (isTaskRegistered(mergeNativeLibsTask)) {
                                    logger.debug("task=${mergeNativeLibsTask?.name} is registered")
                                    logger.debug("NdkUploadTask must run after mergeNativeLibsTask")
                                    // Fallback used when the transform task is absent but the
                                    // native-libs merge task is registered.
                                    ndkUploadTask.mustRunAfter(mergeNativeLibsTask)
                                    logger.debug("Successfully set NdkUploadTask to run after mergeNativeLibsTask")
                                } else {
                                    logger.debug(
                                        "Neither task=${transformJniLibrariesTask?.name} and " +
                                            "task=${mergeNativeLibsTask?.name} are registered."
                                    )
                                }
                            } else {
                                logger.debug("task=${mergeJniLibrariesTask?.name} is not registered")
                            }
                        }
                        ProjectType.NATIVE -> {
                            logger.debug("Configuring ndk for native")
                            val externalNativeBuildTaskName = "externalNativeBuild" + variantData.name.capitalize()
                            val externalNativeBuildTask = tryGetTaskProvider(project, externalNativeBuildTaskName)
                            if (externalNativeBuildTask != null) {
                                logger.debug("task=$externalNativeBuildTaskName successfully found")
                            } else {
                                logger.debug("task=$externalNativeBuildTaskName not found")
                            }

                            if (isTaskRegistered(externalNativeBuildTask)) {
                                logger.debug("Task=$externalNativeBuildTaskName is registered")
                                // Unlike the Unity branch, ndkType is set only when the external
                                // native build task is registered; otherwise neither type nor
                                // ordering is applied.
                                ndkUploadTask.ndkType = NdkUploadTask.NdkType.NATIVE
                                logger.debug("NdkUploadTask must run after externalNativeBuildTask")
                                ndkUploadTask.mustRunAfter(externalNativeBuildTask)
                                logger.debug("Successfully set NdkUploadTask to run after $externalNativeBuildTaskName")
                            } else {
                                logger.debug("task=$externalNativeBuildTaskName is not registered")
                            }
                        }
                        else -> {
                            logger.debug("Failed to configure NDK upload task. Unknown NDK type.")
                        }
                    }
                }
            )
        } catch (e: Exception) {
            // The exception is logged and passed to TestCheckpoints and SentryManager, then
            // rethrown so registration failure still stops the build.
            logger.error("Error while registering NdkUploadTask for variant=${variantData.name}.", e)
            TestCheckpoints.exception(e)
            SentryManager.getInstance().sendException(e)
            throw e
        }
    }
}

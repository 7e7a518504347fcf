package io.embrace.android.gradle.swazzler.plugin.registration

import com.android.build.gradle.AppExtension
import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.config.Config
import io.embrace.android.gradle.swazzler.plugin.model.VariantData
import io.embrace.android.gradle.swazzler.plugin.task.DeobfuscationArtifactUploadTask
import io.embrace.android.gradle.swazzler.plugin.task.registerTask
import org.apache.commons.lang3.StringUtils
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.tasks.TaskProvider

/**
 * Task registration logic for deobfuscation, mapping file, and proguard file upload task.
 * @param project Top level project container representing the application being built by Gradle
 * @param androidExtension The Gradle android extension object
 * @param configuration Plugin configuration
 */
class DeobfuscationArtifactUploadTaskRegistration(
    val project: Project,
    val androidExtension: AppExtension,
    val configuration: Config
) : Action<ApplicationVariant> {

    private val logger: Logger<Any> = Logger.newLogger(DeobfuscationArtifactUploadTaskRegistration::class.java)

    override fun execute(variant: ApplicationVariant) {
        // Registration runs once per variant, and an earlier pass may already have added the
        // upload task for this variant, so registering it again is skipped.
        if (isTaskRegistered(project, DeobfuscationArtifactUploadTask.NAME, VariantData.from(variant))) {
            logger.debug(
                "Deobfuscation artifact upload task found for variant ${variant.name} in the task graph. " +
                    "Skipping task registration."
            )
            return
        }

        logger.debug("Starting to register DeobfuscationArtifactUploadTask")
        // Gradle task names embed the variant with a leading capital, e.g. variant "release" gives
        // "minifyReleaseWithR8".
        val variantCapitalized = StringUtils.capitalize(variant.name)
        logger.debug("variant=$variantCapitalized")
        var registeredTask = false

        val proguardTaskPre36 = tryGetTaskProvider(
            project,
            String.format("transformClassesAndResourcesWith%sFor%s", "Proguard", variantCapitalized)
        )

        val proguardTask36 = tryGetTaskProvider(
            project,
            String.format("minify%sWith%s", variantCapitalized, "Proguard")
        )

        val r8TaskPre36 = tryGetTaskProvider(
            project,
            String.format("transformClassesAndResourcesWith%sFor%s", "R8", variantCapitalized)
        )

        val r8Task36 = tryGetTaskProvider(
            project,
            String.format("minify%sWith%s", variantCapitalized, "R8")
        )

        // Order sets priority: Proguard is preferred over R8, and within each the older naming is
        // tried first. Only the first registered match is wired, so at most one upload task is
        // created per variant.
        if (proguardTaskPre36 != null && isTaskRegistered(proguardTaskPre36)) {
            logger.debug("ProguardTaskPre36 is registered.")
            registeredTask = configureDeobfuscationArtifactUploadTask(proguardTaskPre36, variant)
        } else if (proguardTask36 != null && isTaskRegistered(proguardTask36)) {
            logger.debug("ProguardTask36 is registered.")
            registeredTask = configureDeobfuscationArtifactUploadTask(proguardTask36, variant)
        } else if (r8TaskPre36 != null && isTaskRegistered(r8TaskPre36)) {
            logger.debug("r8TaskPre36 is registered.")
            registeredTask = configureDeobfuscationArtifactUploadTask(r8TaskPre36, variant)
        } else if (r8Task36 != null && isTaskRegistered(r8Task36)) {
            logger.debug("r8Task36 is registered.")
            registeredTask = configureDeobfuscationArtifactUploadTask(r8Task36, variant)
        }

        if (!registeredTask) {
            logger.debug(
                "Missing dependent Gradle task(s). Skipping registration of Gradle task: " +
                    "{name=deobfuscationArtifactUploadTask, variant=${variant.name}}."
            )
        } else {
            logger.debug("Successfully registered DeobfuscationArtifactUploadTask")
        }
    }

    /**
     * Registers [DeobfuscationArtifactUploadTask] for the given variant, makes it depend on the obfuscation task
     * and makes the obfuscation task finalized by it.
     *
     *
     * Possible Gradle tasks initiating transformations for deobfuscation of executing tasks.
     *
     *
     * Variant specific:
     *
     *  * transformClassesAndResourcesWithProguardFor{Variant} (where Variant is capitalized)
     *  * minify{Variant}WithProguard (where Variant is capitalized)
     *  * transformClassesAndResourcesWithR8For{Variant} (where Variant is capitalized)
     *  * minify{Variant}WithR8 (where Variant is capitalized)
     *
     * @param obfuscationTask A task Gradle task provider representing a deobfuscation Gradle Task associated with this variant. This is used to call Task#dependsOn(Object)
     * @param variant               ApplicationVariant for which we're currently attempting to apply configuration.
     * @return Boolean representing if we have completed task configuration
     */
    private fun configureDeobfuscationArtifactUploadTask(
        obfuscationTask: TaskProvider<Task>,
        variant: ApplicationVariant
    ): Boolean {
        logger.debug("About to configure Deobfuscation Artifact upload task")
        // The plugin configuration is set at registration, so it is available before any later
        // configure action reads it.
        val deobfuscationArtifactUploadTask = project.registerTask(
            DeobfuscationArtifactUploadTask.NAME,
            DeobfuscationArtifactUploadTask::class.java,
            variant,
            Action { deobfuscationTask ->
                deobfuscationTask.configurationProperty.set(configuration)
            }
        )

        deobfuscationArtifactUploadTask.configure(
            Action {
                logger.debug("Starting to configure DeobfuscationArtifactUploadTask")
                // The dependency ensures the mapping artifacts exist before the upload runs when
                // the upload task is requested directly.
                it.dependsOn(obfuscationTask)
                logger.debug("DeobfuscationArtifactUploadTask now depends on task=${obfuscationTask.name}")
            }
        )

        obfuscationTask.configure(
            Action { task ->
                logger.debug("Starting to configure task=${task.name}")
                task.finalizedBy(deobfuscationArtifactUploadTask)
                logger.debug("Task=${task.name} now is finalizedBy DeobfuscationArtifactUploadTask")
            }
        )

        logger.info("Successfully registered Gradle task: {name=${deobfuscationArtifactUploadTask.name}, variant=${variant.name}}.")
        // Always true once reached; a failure in registration propagates as an exception instead
        // of returning false.
        return true
    }
}

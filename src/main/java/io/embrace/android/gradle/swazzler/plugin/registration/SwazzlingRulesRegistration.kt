/*
 * Registers, for each application variant, three tasks that clean the project, clean the stored
 * swazzling rules and generate new rules, and orders them around the Android build's own tasks.
 * All three tasks are registered first and only then configured with finalizedBy and dependsOn
 * links, because each link refers to the providers of the others. The cleaner and generator both
 * receive the SmartSwazzlingManager passed to the constructor, so they share that manager.
 */
package io.embrace.android.gradle.swazzler.plugin.registration

import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.constant.TestCheckpoints
import io.embrace.android.gradle.swazzler.plugin.rules.SmartSwazzlingManager
import io.embrace.android.gradle.swazzler.plugin.task.EmbraceProjectCleanTask
import io.embrace.android.gradle.swazzler.plugin.task.SwazzlingRulesCleanerTask
import io.embrace.android.gradle.swazzler.plugin.task.SwazzlingRulesGeneratorTask
import io.embrace.android.gradle.swazzler.plugin.task.registerTask
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.UnknownTaskException

/**
 * Domain object responsible for registering all Gradle tasks related to generating and deleting
 * swazzling rules in projects.
 */
@Deprecated("Old transform api is deprecated and replaced by ASM when possible.")
internal class SwazzlingRulesRegistration(
    private val project: Project,
    private val smartSwazzlingManager: SmartSwazzlingManager) : Action<ApplicationVariant> {

    private val logger = Logger.newLogger(SwazzlingRulesRegistration::class.java)

    /**
     * Called once per variant. The Android tasks it looks up are named from the capitalized
     * variant name: for a variant named release they are transformClassesWithSwazzleForRelease and
     * assembleRelease.
     */
    override fun execute(variant: ApplicationVariant) {
        try {
            logger.info("Registering swazzling rules tasks")
            val projectCleanTask = project.registerTask(
                    taskClass = EmbraceProjectCleanTask::class.java,
                    name = "cleanEmbraceProjectFor",
                    variant = variant)

            val cleanerTask = project.registerTask(
                    taskClass = SwazzlingRulesCleanerTask::class.java,
                    name = SwazzlingRulesCleanerTask.NAME,
                    variant = variant,
                    configurationAction = {
                        it.smartSwazzlingManagerProperty.set(smartSwazzlingManager)
                    })

            val generatorTask = project.registerTask(
                    taskClass = SwazzlingRulesGeneratorTask::class.java,
                    name = SwazzlingRulesGeneratorTask.NAME,
                    variant = variant,
                    configurationAction = {
                        it.smartSwazzlingManagerProperty.set(smartSwazzlingManager)
                    })

            // The project clean task needs the project's clean task to run first. Afterwards it is
            // finalized by preBuild and by the rules cleaner, so cleaning is always followed by
            // both of them.
            projectCleanTask.configure {
                it.finalizedBy(tryGetTaskProvider(project, "preBuild"))
                it.dependsOn(tryGetTaskProvider(project, "clean"))
                it.finalizedBy(cleanerTask)
                logger.debug("Successfully configured Gradle task: ${projectCleanTask.name}")
            }

            // Once the stored rules are cleared, the variant's swazzle transform task is scheduled
            // to run, for example transformClassesWithSwazzleForRelease for the release variant.
            cleanerTask.configure {
                it.finalizedBy(tryGetTaskProvider(project, "transformClassesWithSwazzleFor${variant.name.capitalize()}"))
                logger.debug("Successfully configured Gradle task: ${cleanerTask.name}")
            }

            // The generator depends on both clean tasks and on the variant's assemble task. So
            // rules are generated only after that variant has been cleaned and fully assembled.
            generatorTask.configure {
                it.dependsOn(projectCleanTask)
                it.dependsOn(cleanerTask)
                it.dependsOn(tryGetTaskProvider(project, "assemble${variant.name.capitalize()}"))
                logger.debug("Successfully configured Gradle task: ${generatorTask.name}")
            }

            logger.info("Swazzling rules tasks successfully registered")
        } catch (e: UnknownTaskException) {
            logger.info("Missing dependent Gradle task(s). Skipping registration of Gradle task: " +
                    "name=generateEmbraceSwazzlingRulesFor, variant=${variant.name}.")
            TestCheckpoints.exception(e)
        }
    }
}

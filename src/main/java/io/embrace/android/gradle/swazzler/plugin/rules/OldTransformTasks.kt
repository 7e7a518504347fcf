/*
 * Hooks swazzling into the legacy Android Transform API. It registers a SwazzleTransform, a
 * known-issue check tied to the end of the build, and, unless ASM instrumentation is chosen, the
 * per-variant swazzling rules tasks. registerOldTransformTasks creates a single
 * SmartSwazzlingManager backed by SwazzlerRulesFileStorage and hands it both to the transform and
 * to every variant's rules tasks, so they share one manager. The configuration Lazy is passed into
 * the transform unchanged and is not resolved during this registration.
 */
package io.embrace.android.gradle.swazzler.plugin.rules

import com.android.build.gradle.AppExtension
import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleManifest
import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzlerConfiguration
import io.embrace.android.gradle.swazzler.config.Config
import io.embrace.android.gradle.swazzler.instrumentation.AsmCompatibilityHelper
import io.embrace.android.gradle.swazzler.plugin.knownissues.IronSourceIssue
import io.embrace.android.gradle.swazzler.plugin.knownissues.KnownIssuesAction
import io.embrace.android.gradle.swazzler.plugin.knownissues.KnownIssuesBuildService
import io.embrace.android.gradle.swazzler.plugin.knownissues.registerKnownIssueBuildService
import io.embrace.android.gradle.swazzler.plugin.registration.SwazzlingRulesRegistration
import io.embrace.android.gradle.swazzler.plugin.transform.SwazzleTransform
import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper
import kotlin.Lazy
import org.gradle.api.Action
import org.gradle.api.Project

/**
 * Registers tasks with the old Android transformer API.
 */
@Suppress("DEPRECATION")
fun registerOldTransformTasks(
    project: Project,
    androidExtension: AppExtension,
    swazzlerConfigurationLazy: Lazy<SwazzlerConfiguration>,
    config: Config
) {
    // The manifest is built once from config and given only to the transform. The manager is
    // created on each call, with its storage tied to this project.
    val swazzleManifest = SwazzleManifest.buildManifest(config)
    val smartSwazzlingManager =
        SmartSwazzlingManager(swazzlerRulesFileStorage = SwazzlerRulesFileStorage(project))
    registerSwazzlerTransformer(
        project = project,
        androidExtension = androidExtension,
        swazzlerConfigurationLazy = swazzlerConfigurationLazy,
        swazzleManifest = swazzleManifest,
        smartSwazzlingManager = smartSwazzlingManager
    )
    registerBuildListenerForTransform(project)
    // Returns false when ASM instrumentation is in use; in that case only the transform and the
    // build listener are registered.
    if (registerSwazzlingRules(androidExtension, project, smartSwazzlingManager)) {
        project.logger.debug("Successfully registered swazzling rules")
    }
}

/** Creates & registers all tasks related to generating swazzling rules. */
internal fun registerSwazzlingRules(
    appExtension: AppExtension,
    project: Project,
    smartSwazzlingManager: SmartSwazzlingManager
): Boolean {
    // The ASM decision applies to the whole project, so it is checked once, before any variant is
    // seen.
    if (AsmCompatibilityHelper.shouldUseASM(project)) {
        project.logger.debug("Swazzling rules not needed for any variant")
        return false
    }
    // configureEach runs the action for every variant that exists now and for any added later.
    // Each variant gets its own SwazzlingRulesRegistration, but all of them share the same
    // manager.
    appExtension.applicationVariants
        .configureEach(
            Action {
                project.logger.debug("Registering swazzling rules tasks for variant=${it.name}")
                SwazzlingRulesRegistration(project, smartSwazzlingManager).execute(it)
                project.logger.debug("Successfully registered swazzling rules tasks for variant=${it.name}")
            }
        )
    // True means only that the per-variant callback was installed, not that any variant's tasks
    // were created, because a registration can skip a variant.
    return true
}

private fun registerSwazzlerTransformer(
    project: Project,
    androidExtension: AppExtension,
    swazzlerConfigurationLazy: Lazy<SwazzlerConfiguration>,
    swazzleManifest: SwazzleManifest,
    smartSwazzlingManager: SmartSwazzlingManager
) {
    project.logger.info("Registering Swazzle transform.")
    val swazzleTransform = SwazzleTransform(
        androidExtension,
        swazzlerConfigurationLazy,
        swazzleManifest,
        smartSwazzlingManager
    )
    // The transform is registered once on the extension, not once per variant.
    androidExtension.registerTransform(swazzleTransform)
    project.logger.info("Successfully registered Swazzle transform.")
}

private fun registerBuildListenerForTransform(project: Project) {
    // Uses a build service when the running Gradle supports one. Otherwise it falls back to a
    // buildFinished callback that runs the IronSource known-issue action.
    if (GradleCompatibilityHelper.isBuildServiceSupported()) {
        registerKnownIssueBuildService(project, KnownIssuesBuildService.KnownIssueType.IRONSOURCE)
    } else {
        try {
            // Register for buildfinished to check for any known issues
            project.gradle.buildFinished(KnownIssuesAction(IronSourceIssue()))
        } catch (t: Throwable) {
            project.logger.debug("An exception was thrown while registering for buildFinished for known issues")
        }
    }
}

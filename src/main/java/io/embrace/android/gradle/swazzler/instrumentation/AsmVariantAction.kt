/*
 * Sets up one Android variant for bytecode instrumentation. It first sets the frames computation
 * mode for instrumented methods and registers the ASM visitor factory with deferred parameters. It
 * then registers a Moshi known-issue check, either as a build service or as a buildFinished
 * callback, depending on Gradle support. A reflection failure while registering the factory is
 * logged as a warning and sent to Sentry rather than failing the build. A failure in the
 * known-issue registration is only logged at debug level.
 */
package io.embrace.android.gradle.swazzler.instrumentation

import com.android.build.api.instrumentation.FramesComputationMode
import com.android.build.api.instrumentation.InstrumentationScope
import com.android.build.api.variant.Variant
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzlerConfiguration
import io.embrace.android.gradle.swazzler.plugin.knownissues.KnownIssuesAction
import io.embrace.android.gradle.swazzler.plugin.knownissues.KnownIssuesBuildService
import io.embrace.android.gradle.swazzler.plugin.knownissues.MoshiIssue
import io.embrace.android.gradle.swazzler.plugin.knownissues.registerKnownIssueBuildService
import io.embrace.android.gradle.swazzler.service.sentry.SentryManager
import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper
import kotlin.Lazy
import org.gradle.api.Action
import org.gradle.api.Project

/**
 * Responsible for setting class transformation state on an Android Build [Variant] and setting up instrumentation data
 * for use during task execution later on.
 */
internal class AsmVariantAction(
    private val project: Project,
    private val scope: InstrumentationScope,
    private val config: Lazy<SwazzlerConfiguration>,
) : Action<Variant> {

    override fun execute(variant: Variant) {
        SentryManager.getInstance().addBreadcrumb("Started registering ASM factory")
        project.logger.info("Registered ASM task for ${variant.name} with scope=${scope.name}")

        // Frames are recomputed only for methods the visitors instrument, so other methods keep
        // their existing frames.
        AsmCompatibilityHelper.setAsmFramesComputationMode(
            variant,
            FramesComputationMode.COMPUTE_FRAMES_FOR_INSTRUMENTED_METHODS
        )
        project.logger.debug(
            "Asm frames computation mode successfully set " +
                "to=${FramesComputationMode.COMPUTE_FRAMES_FOR_INSTRUMENTED_METHODS}",
        )

        try {
            AsmCompatibilityHelper.transformClassesWith(variant, scope, project) { params ->
                project.logger.debug("Configuring ASM instrumentation")
                // Each value is wrapped in a provider, so Logger settings and config.value are
                // read when the parameters are resolved, not at this point.
                params.logLevel.set(project.provider { Logger.level })
                params.disabled.set(project.provider { Logger.disabled })
                params.swazzleFilter.set(project.provider { Logger.swazzleFilter })
                params.invalidate.set(project.provider { Logger.invalidate })
                params.config.set(project.provider { config.value })
                // The variant name selects whether swazzling is disabled for this variant alone.
                params.swazzlingDisabled.set(project.provider { config.value.isSwazzlingDisabledForVariant(variant.name) })
            }
            project.logger.debug("Asm transformClassesWith successfully called.")

            try {
                // Gradle versions without build service support fall back to the buildFinished
                // listener.
                if (GradleCompatibilityHelper.isBuildServiceSupported()) {
                    registerKnownIssueBuildService(project, KnownIssuesBuildService.KnownIssueType.MOSHI)
                } else {
                    project.gradle.buildFinished(KnownIssuesAction(MoshiIssue()))
                }
            } catch (t: Throwable) {
                project.logger.debug("An exception was thrown while registering for buildFinished for known issues", t)
            }
        } catch (e: TransformClassesWithReflectionException) {
            project.logger.warn(
                "There was a reflection issue while performing ASM bytecode transformation.\n" +
                    "This shouldn't affect build output.",
                e
            )
            SentryManager.getInstance().sendException(e)
        }
    }
}

/*
 * Reports a known issue through build services. One shared service per issue type is registered
 * and subscribed to task completion. On each failed task, the service flattens the failure tree
 * into messages and asks the KnownIssue whether they match. The advice is logged at most once per
 * service instance.
 */
package io.embrace.android.gradle.swazzler.plugin.knownissues

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildEventsListenerRegistryProvider
import org.gradle.api.Project
import org.gradle.api.provider.Property
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters
import org.gradle.tooling.Failure
import org.gradle.tooling.events.FailureResult
import org.gradle.tooling.events.FinishEvent
import org.gradle.tooling.events.OperationCompletionListener

/**
 * Listens to task completion and, the first time a task fails with the known issue, logs its advice.
 */
abstract class KnownIssuesBuildService : BuildService<KnownIssuesBuildService.Params>, OperationCompletionListener {

    enum class KnownIssueType { MOSHI, IRONSOURCE }

    interface Params : BuildServiceParameters {
        val issueType: Property<KnownIssueType>
    }

    private val logger = Logger.newLogger(KnownIssuesBuildService::class.java)

    /**
     * Created on the first failed task, using the type that was set at registration.
     */
    private val issue: KnownIssue by lazy {
        when (parameters.issueType.get()) {
            KnownIssueType.MOSHI -> MoshiIssue()
            KnownIssueType.IRONSOURCE -> IronSourceIssue()
        }
    }

    /**
     * Prevents the advice from being repeated when several tasks fail with the same issue.
     */
    private var reported = false

    override fun onFinish(event: FinishEvent) {
        val result = event.result as? FailureResult ?: return
        // The descriptor's name is what gets passed where KnownIssue expects a task path.
        if (!reported && issue.matches(event.descriptor.name, result.failures.flatMap { messages(it) })) {
            reported = true
            logger.warn(issue.advice)
        }
    }

    /**
     * Works depth-first: each failure's message and description, with nulls dropped, followed by
     * those of its causes in order.
     */
    private fun messages(failure: Failure): List<String> =
        listOfNotNull(failure.message, failure.description) + failure.causes.flatMap { messages(it) }
}

/**
 * Registers the build's one [KnownIssuesBuildService] for [type] and subscribes it to task completion events.
 */
fun registerKnownIssueBuildService(project: Project, type: KnownIssuesBuildService.KnownIssueType) {
    // The type suffix gives MOSHI and IRONSOURCE separate services. A second call with the same
    // type reuses the first service and its parameters.
    val service = project.gradle.sharedServices.registerIfAbsent(
        "${KnownIssuesBuildService::class.java.name}_$type",
        KnownIssuesBuildService::class.java
    ) { it.parameters.issueType.set(type) }
    // When no registry is injected, nothing is subscribed and the service never reports.
    project.objects.newInstance(BuildEventsListenerRegistryProvider::class.java)
        .buildEventsListenerRegistry?.onTaskCompletion(service)
}

/*
 * Tests the advice logged for known build failures. Two paths are covered: a build service that
 * reads task failure events, and a build-finished action that reads the cause chain of a
 * BuildResult. Before each test the logging context's output listener is swapped for one that also
 * records WARN messages, and the original is put back after, so assertions can count the warnings
 * given. Task events and failures are mocked Tooling API objects.
 */
package io.embrace.android.gradle.swazzler.plugin.knownissues

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.TestProjects
import org.gradle.BuildResult
import org.gradle.api.logging.LogLevel
import org.gradle.api.tasks.TaskExecutionException
import org.gradle.internal.logging.events.LogEvent
import org.gradle.internal.logging.events.OutputEventListener
import org.gradle.internal.logging.slf4j.OutputEventListenerBackedLoggerContext
import org.gradle.testfixtures.ProjectBuilder
import org.gradle.tooling.Failure
import org.gradle.tooling.events.task.TaskFailureResult
import org.gradle.tooling.events.task.TaskFinishEvent
import org.gradle.tooling.events.task.TaskOperationDescriptor
import org.gradle.tooling.events.task.TaskSuccessResult
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.mockito.Mockito.doReturn
import org.mockito.Mockito.mock
import org.slf4j.LoggerFactory

class KnownIssuesTest {

    @get:Rule
    val tmp = TemporaryFolder()

    /** Warnings written through Gradle logging while a test runs. */
    private val warnings = mutableListOf<String>()
    private val loggerContext = LoggerFactory.getILoggerFactory() as OutputEventListenerBackedLoggerContext
    private lateinit var gradleOutput: OutputEventListener

    @Before
    fun captureWarnings() {
        // Clears any Embrace log level left from elsewhere before warnings are captured.
        Logger.setEmbraceLogLevel(null)
        gradleOutput = loggerContext.outputEventListener
        // The replacement records WARN messages and still forwards every event to the saved
        // listener, so normal output continues.
        loggerContext.setOutputEventListener { event ->
            if (event is LogEvent && event.logLevel == LogLevel.WARN) warnings += event.message
            gradleOutput.onOutput(event)
        }
    }

    @After
    fun restoreOutput() = loggerContext.setOutputEventListener(gradleOutput)

    @Test
    fun asmPathRegistersMoshiServiceThatAdvisesOnceOnMatchingTaskFailure() {
        // Building the app registers a KnownIssuesBuildService whose name ends with _MOSHI.
        val project = TestProjects.androidApp(tmp.newFolder("app"))
        val service = project.gradle.sharedServices.registrations
            .getByName("${KnownIssuesBuildService::class.java.name}_MOSHI").service.get() as KnownIssuesBuildService

        // Gradle's part: task completion events.
        service.onFinish(failedTask(":transformDebugClassesWithAsm", "java.lang.OutOfMemoryError: Java heap space"))
        // Neither this nor the event above matches. One is an ASM task failing without moshi text,
        // the other is moshi text from a Kotlin compile task. The following success event carries
        // no failures to read.
        service.onFinish(failedTask(":compileDebugKotlin", "Unresolved reference: com.squareup.moshi.Json"))
        service.onFinish(mock(TaskFinishEvent::class.java).also {
            doReturn(mock(TaskSuccessResult::class.java)).`when`(it).result
        })
        assertEquals(emptyList<String>(), warnings)

        // The moshi type appears only in a cause, not in the top failure message, so causes are
        // searched too.
        val moshiFailure = failedTask(":transformDebugClassesWithAsm", "Execution failed", "Type com/squareup/moshi/JsonAdapter not present")
        service.onFinish(moshiFailure)
        // The same failure arrives twice but yields one warning, so the service advises once.
        service.onFinish(moshiFailure)
        assertEquals(1, warnings.size)
        assertEquals(true, warnings[0].contains("embrace.instrumentationScope=PROJECT"))
    }

    @Test
    fun buildFinishedActionAdvisesOnlyForItsIssue() {
        val project = ProjectBuilder.builder().withProjectDir(tmp.newFolder("p")).build()
        val asmTask = project.tasks.create("transformReleaseClassesWithAsm")
        val dexTask = project.tasks.create("dexBuilderRelease")
        val swazzleTask = project.tasks.create("transformClassesWithSwazzleForRelease")
        // Wraps message in a TaskExecutionException for task inside an outer RuntimeException,
        // which is how a failed build result carries it here.
        fun result(task: org.gradle.api.Task, message: String) =
            BuildResult(project.gradle, RuntimeException("Build failed", TaskExecutionException(task, IllegalStateException(message))))

        val moshi = KnownIssuesAction(MoshiIssue())
        // A build with no failure gives no advice.
        moshi.execute(BuildResult(project.gradle, null))
        moshi.execute(result(asmTask, "Method code too large in com.example.Main"))
        // Moshi text from the swazzle task does not count as the Moshi issue.
        moshi.execute(result(swazzleTask, "Failed on com/squareup/moshi/Moshi.class"))
        assertEquals(0, warnings.size)
        // Moshi text from the ASM task gives the first warning.
        moshi.execute(result(asmTask, "Failed on com/squareup/moshi/Moshi.class"))
        // Dependency jars are instrumented by AGP's artifact transform, failing the task that consumes them.
        moshi.execute(result(dexTask, "Execution failed for AsmClassesTransform: /cache/moshi-1.13.0.jar."))
        // The dex task's failure counts because its message names the ASM transform and a moshi
        // jar, giving the second warning.
        assertEquals(2, warnings.size)

        val ironSource = KnownIssuesAction(IronSourceIssue())
        // An IronSource class failing in the ASM task does not match this issue. The swazzle
        // task's jar failure does match, and its advice mentions jarSkipList.
        ironSource.execute(result(asmTask, "Failed on com/ironsource/mediationsdk/IronSource.class"))
        assertEquals(2, warnings.size)
        ironSource.execute(result(swazzleTask, "Could not swazzle jar mediationsdk-7.2.1.jar"))
        assertEquals(3, warnings.size)
        assertEquals(true, warnings[2].contains("jarSkipList"))
    }

    /**
     * Builds a failed event for path. The first message becomes the top failure and the rest
     * become its direct causes, so messages a, b and c give failure a with causes b and c.
     */
    private fun failedTask(path: String, vararg messages: String): TaskFinishEvent {
        val causes = messages.drop(1).map { failure(it, emptyList()) }
        val result = mock(TaskFailureResult::class.java)
        doReturn(listOf(failure(messages[0], causes))).`when`(result).failures
        val descriptor = mock(TaskOperationDescriptor::class.java)
        doReturn(path).`when`(descriptor).name
        return mock(TaskFinishEvent::class.java).also {
            doReturn(descriptor).`when`(it).descriptor
            doReturn(result).`when`(it).result
        }
    }

    /**
     * A minimal Failure that uses the message as its description too.
     */
    private fun failure(message: String, causes: List<Failure>) = object : Failure {
        override fun getMessage() = message
        override fun getDescription() = message
        override fun getCauses() = causes
    }
}

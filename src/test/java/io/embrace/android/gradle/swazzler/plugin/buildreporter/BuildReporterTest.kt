/*
 * Tests build data reporting. A build service collects task finish events and, when closed at
 * build end, posts a static payload of per-variant metadata and then a dynamic payload of task
 * timings and results. Both go to a MockWebServer whose URL is passed as the embrace.baseUrl
 * property. Gradle's own calls are made by hand, by calling onFinish and close on the service or
 * firing buildFinished in the order Gradle would. Task outcomes are mocked Tooling API results
 * built by result and event.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.embrace.android.gradle.swazzler.TestProjects
import io.embrace.android.gradle.swazzler.network.EmbraceEndpoint
import io.embrace.android.gradle.swazzler.network.OkHttpNetworkService
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.gradle.BuildResult
import org.gradle.api.Project
import org.gradle.api.internal.GradleInternal
import org.gradle.tooling.events.FinishEvent
import org.gradle.tooling.events.task.TaskFailureResult
import org.gradle.tooling.events.task.TaskFinishEvent
import org.gradle.tooling.events.task.TaskOperationDescriptor
import org.gradle.tooling.events.task.TaskOperationResult
import org.gradle.tooling.events.task.TaskSkippedResult
import org.gradle.tooling.events.task.TaskSuccessResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.mockito.Mockito.mock
import org.mockito.Mockito.`when`

class BuildReporterTest {
    @get:Rule
    val tmp = TemporaryFolder()

    companion object {
        // One server for the class: the plugin's build data sender keeps the first base URL it sees.
        @JvmField
        @ClassRule
        val server = MockWebServer()
    }

    /**
     * Builds the app with embrace.baseUrl set to the shared server's URL, with the trailing slash
     * of server.url("") trimmed off. Extra props are added to the map after baseUrl, so a caller's
     * key with the same name wins.
     */
    private fun app(vararg props: Pair<String, String>): Project =
        TestProjects.androidApp(tmp.root, props = mapOf("embrace.baseUrl" to server.url("").toString().trimEnd('/')) + props)

    /**
     * Takes the next recorded request, waiting up to five seconds, and the !! fails the test if
     * none arrived. Requests come back in arrival order, so callers must ask for endpoints in the
     * order they are sent.
     */
    private fun json(endpoint: EmbraceEndpoint): JsonObject {
        val request = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals(endpoint.url, request.path)
        return JsonParser.parseString(request.body.readUtf8()).asJsonObject
    }

    @Test
    fun `at build end the service sends static then dynamic data`() {
        // One queued response for the static post and one for the dynamic post.
        repeat(2) { server.enqueue(MockResponse()) }
        val project = app()
        // Running the release injection task writes build_info.xml. Its emb_build_id is later
        // matched against the release variant's buildId in the static payload.
        TestProjects.run(project.tasks.getByName("injectEmbraceResourcesRelease"))
        val buildInfo = File(tmp.root, "build/generated/embrace/res/release/values/build_info.xml").readText()
        val buildId = Regex("name=\"emb_build_id\">([^<]+)<").find(buildInfo)!!.groupValues[1]

        // Gradle's part: task finish events, then closing the service at build end.
        val service = project.gradle.sharedServices.registrations
            .getByName(BuildInfoReporterService::class.java.name).service.get() as BuildInfoReporterService
        // Finish events are fed before close, as Gradle would. The failed compile task is not
        // reported in tasks, yet it still makes hasTaskFailed true.
        service.onFinish(event("injectEmbraceResourcesRelease", result<TaskSuccessResult>(100, 200)))
        service.onFinish(event("compileReleaseJavaWithJavac", result<TaskFailureResult>(200, 300)))
        // Closing the service is what sends both payloads, static first.
        service.close()

        val static = json(EmbraceEndpoint.BUILD_DATA_STATIC)
        val variants = static.getAsJsonArray("variantMetadata").map { it.asJsonObject }
        assertEquals(listOf("debug", "release"), variants.map { it["variantName"].asString }.sorted())
        assertTrue(variants.all { it["appId"].asString == TestProjects.APP_ID })
        assertEquals(buildId, variants.single { it["variantName"].asString == "release" }["buildId"].asString)

        val dynamic = json(EmbraceEndpoint.BUILD_DATA_DYNAMIC)
        // Both payloads carry the same metadataRequestId, which ties them to one build.
        assertEquals(static["metadataRequestId"], dynamic["metadataRequestId"])
        val task = dynamic.getAsJsonArray("tasks").single().asJsonObject
        // The event name is split into a base name and a variant: injectEmbraceResourcesRelease
        // becomes injectEmbraceResources plus Release.
        assertEquals("injectEmbraceResources", task["name"].asString)
        assertEquals("Release", task["variant"].asString)
        // The times come straight from the mocked result: start 100, end 200.
        assertEquals(listOf(100L, 200L), listOf(task["startTime"].asLong, task["endTime"].asLong))
        assertEquals("SUCCESS", task["result"].asString)
        assertTrue(dynamic["hasTaskFailed"].asBoolean)
        assertTrue(dynamic["buildFinishedTime"].asLong > 0)
    }

    @Test
    fun `with collection disabled no service is registered and nothing is sent`() {
        // The server is shared, so requests are counted from here on rather than from zero.
        val before = server.requestCount
        val project = app("embrace.disableCollectBuildData" to "true")
        TestProjects.run(project.tasks.getByName("injectEmbraceResourcesRelease"))
        // Gradle's part at build end.
        (project.gradle as GradleInternal).buildListenerBroadcaster.buildFinished(BuildResult(project.gradle, null))

        // With collection disabled no service is registered, so the registration lookup returns
        // null.
        assertNull(project.gradle.sharedServices.registrations.findByName(BuildInfoReporterService::class.java.name))
        assertEquals(before, server.requestCount)
    }

    @Test
    fun `task results map from the event and cached outcomes win over up to date`() {
        // A result flagged both from cache and up to date maps to FROM_CACHE, so the cache check
        // must come before the up-to-date check.
        val fromCache = result<TaskSuccessResult>(0, 1).also {
            `when`(it.isFromCache).thenReturn(true)
            `when`(it.isUpToDate).thenReturn(true)
        }
        val upToDate = result<TaskSuccessResult>(0, 1).also { `when`(it.isUpToDate).thenReturn(true) }
        // Unstubbed Mockito booleans return false, so the plain success mock falls through to
        // SUCCESS.
        val cases = mapOf(
            fromCache to TaskMetadataResult.FROM_CACHE,
            upToDate to TaskMetadataResult.UP_TO_DATE,
            result<TaskSuccessResult>(0, 1) to TaskMetadataResult.SUCCESS,
            result<TaskSkippedResult>(0, 1) to TaskMetadataResult.SKIPPED,
            result<TaskFailureResult>(0, 1) to TaskMetadataResult.FAILURE
        )
        cases.forEach { (result, expected) -> assertEquals(expected, TaskMetadataResult.build(event("t", result))) }
    }

    @Test
    fun `a failing or unreachable server does not fail sending`() {
        // A separate server from the shared one, so its 500 response and later shutdown leave
        // other tests alone.
        val failing = MockWebServer().apply { enqueue(MockResponse().setResponseCode(500)) }
        val service = OkHttpNetworkService(OkHttpClient(), failing.url("").toString().trimEnd('/'), noLogging = true)
        // A 500 response makes postJson return false instead of throwing.
        assertFalse(service.postJson(EmbraceEndpoint.BUILD_DATA_DYNAMIC, "{}"))

        // After shutdown nothing listens at the URL, and sendDynamicData reports false instead of
        // throwing.
        failing.shutdown()
        assertFalse(BuildDataSender(service, Gson()).sendDynamicData(BuildCheckpoints(isDisabled = false, isTesting = false)))
    }

    /**
     * Mocks a result subtype with the given start and end times. The reified T lets one helper
     * build success, failure and skipped results, and every other getter keeps Mockito's defaults,
     * such as false for booleans.
     */
    private inline fun <reified T : TaskOperationResult> result(start: Long, end: Long): T =
        mock(T::class.java).also {
            `when`(it.startTime).thenReturn(start)
            `when`(it.endTime).thenReturn(end)
        }

    /**
     * Wraps result in a TaskFinishEvent whose descriptor reports task as its name.
     */
    private fun event(task: String, result: TaskOperationResult): FinishEvent {
        val descriptor = mock(TaskOperationDescriptor::class.java).also { `when`(it.name).thenReturn(task) }
        return mock(TaskFinishEvent::class.java).also {
            `when`(it.descriptor).thenReturn(descriptor)
            `when`(it.result).thenReturn(result)
        }
    }
}

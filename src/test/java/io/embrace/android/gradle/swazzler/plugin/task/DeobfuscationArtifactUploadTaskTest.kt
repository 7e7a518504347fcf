/*
 * Tests the task that uploads R8 mapping files after minification. It also holds helpers that the
 * sourcemap tests in this package share: parts decodes a recorded multipart request, uploadingApp
 * points a project's uploads at a MockWebServer, and causes joins an exception chain's messages.
 * Each test queues server responses, writes mapping files under the build folder, runs the task
 * and inspects what the server received.
 */
package io.embrace.android.gradle.swazzler.plugin.task

import io.embrace.android.gradle.swazzler.TestProjects
import io.embrace.android.gradle.swazzler.TestProjects.API_TOKEN
import io.embrace.android.gradle.swazzler.TestProjects.APP_ID
import io.embrace.android.gradle.swazzler.plugin.PluginErrorMessages
import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.gradle.api.Project
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/**
 * The multipart parts of an upload: name to (filename, content).
 */
internal fun RecordedRequest.parts(): Map<String, Pair<String?, String>> {
    // The boundary comes from the request's Content-Type. If the header or its boundary parameter
    // is missing, !! throws and the test fails.
    val boundary = getHeader("Content-Type")!!.toMediaType().parameter("boundary")!!
    val parts = mutableMapOf<String, Pair<String?, String>>()
    MultipartReader(body, boundary).use { reader ->
        while (true) {
            // nextPart returns null after the last part, which ends the loop.
            val part = reader.nextPart() ?: break
            val disposition = part.headers["Content-Disposition"]!!
            val name = Regex("name=\"([^\"]*)\"").find(disposition)!!.groupValues[1]
            // filename is null for plain fields such as app and token and set for file parts.
            val fileName = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
            // A repeated part name keeps only its last value.
            parts[name] = Pair(fileName, part.body.readUtf8())
        }
    }
    return parts
}

/**
 * An app whose uploads go to [server].
 */
internal fun uploadingApp(
    dir: File,
    server: MockWebServer,
    embraceConfig: String = TestProjects.VALID_CONFIG,
    flavors: Boolean = false,
    configure: (Project) -> Unit = {}
) = TestProjects.androidApp(
    dir,
    props = mapOf("embrace.baseUrl" to server.url("/").toString()),
    embraceConfig = embraceConfig,
    flavors = flavors,
    configure = configure
)

/**
 * Joins every message in the cause chain with " | " so callers can search all levels at once. A
 * throwable without a message shows as null.
 */
internal fun causes(e: Throwable) = generateSequence(e) { it.cause }.map { it.message }.joinToString(" | ")

class DeobfuscationArtifactUploadTaskTest {
    @get:Rule
    val tmp = TemporaryFolder()

    // A new server for each test instance, shut down after each test by stop.
    private val server = MockWebServer()

    @After
    fun stop() = server.shutdown()

    // Writes mapping.txt under build/outputs/mapping/path, creating folders as needed. path is
    // either a variant name or a flavor/buildType folder pair.
    private fun writeMapping(project: Project, path: String, text: String) =
        File(project.buildDir, "outputs/mapping/$path/mapping.txt").apply {
            parentFile.mkdirs()
            writeText(text)
        }

    @Test
    fun `the minify task is finalized by the upload, which posts mapping txt with the credentials`() {
        server.enqueue(MockResponse())
        val project = uploadingApp(tmp.root, server)
        writeMapping(project, "release", "a.b.C -> x:")
        val task = project.tasks.getByName("deobfuscationArtifactUploadTaskRelease")
        val minify = project.tasks.getByName("minifyReleaseWithR8")
        // The upload is wired as a finalizer of the R8 task, so it runs after minification without
        // being requested itself.
        assertTrue(minify.finalizedBy.getDependencies(minify).contains(task))

        TestProjects.run(task)

        // The app id must appear in both the X-EM-AID header and the app part, alongside the
        // token, a 32-character id and the mapping file.
        val request = server.takeRequest()
        assertEquals("/v2/store/mapping", request.path)
        assertEquals(APP_ID, request.getHeader("X-EM-AID"))
        val parts = request.parts()
        assertEquals(APP_ID, parts["app"]!!.second)
        assertEquals(API_TOKEN, parts["token"]!!.second)
        assertEquals(32, parts["id"]!!.second.length)
        assertEquals(Pair("mapping.txt", "a.b.C -> x:"), parts["file"])
    }

    @Test
    fun `of two mapping layouts the newer is sent`() {
        server.enqueue(MockResponse())
        server.enqueue(MockResponse())
        val project = uploadingApp(tmp.root, server, flavors = true)
        val byVariant = writeMapping(project, "paidRelease", "by variant")
        val byFlavor = writeMapping(project, "paid/release", "by flavor")
        val task = project.tasks.getByName("deobfuscationArtifactUploadTaskPaidRelease")

        // Whichever file is set five seconds newer than the other is the one sent, and the second
        // run flips it.
        byVariant.setLastModified(byFlavor.lastModified() + 5000)
        TestProjects.run(task)
        assertEquals("by variant", server.takeRequest().parts()["file"]!!.second)

        byFlavor.setLastModified(byVariant.lastModified() + 5000)
        TestProjects.run(task)
        assertEquals("by flavor", server.takeRequest().parts()["file"]!!.second)
    }

    @Test
    fun `a 403 fails with the invalid token message, another error warns, no mapping fails`() {
        server.enqueue(MockResponse().setResponseCode(403))
        server.enqueue(MockResponse().setResponseCode(500).setBody("down"))
        val project = uploadingApp(tmp.root, server)
        val task = project.tasks.getByName("deobfuscationArtifactUploadTaskRelease")

        // With no mapping file the task fails before sending anything, so the request count stays
        // 0.
        assertFails(task, "Could not find deobfuscation symbol mapping artifact for variant release")
        assertEquals(0, server.requestCount)

        writeMapping(project, "release", "m")
        // The queued 403 fails the task with the invalid token message.
        assertFails(task, PluginErrorMessages.getInvalidApiTokenError(APP_ID, API_TOKEN))
        // The queued 500 response does not fail the task, so this run returns normally.
        TestProjects.run(task)
        // Two requests were made in total: the 403 and the 500.
        assertEquals(2, server.requestCount)
    }

    // Passes only when running the task throws with message somewhere in its causes. fail throws
    // an AssertionError, which is an Error and not an Exception, so it escapes the catch and fails
    // the test.
    private fun assertFails(task: org.gradle.api.Task, message: String) {
        try {
            TestProjects.run(task)
            fail("expected the task to fail")
        } catch (e: Exception) {
            assertTrue(causes(e), causes(e).contains(message))
        }
    }
}

/*
 * Tests the React Native sourcemap generator. For the release variant, the plugin makes
 * copyReleaseBundledJs depend on a generator task. The generator copies the JS bundle and its map
 * into build/outputs/embrace/release and uploads both to the sourcemap endpoint. Projects imitate
 * what React Native's build script sets up, either through a react extra property or through a
 * bundle task's generatedAssetsFolders.
 */
package io.embrace.android.gradle.swazzler.plugin.task

import io.embrace.android.gradle.swazzler.TestProjects
import io.embrace.android.gradle.swazzler.TestProjects.APP_ID
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.gradle.api.Project
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class EmbraceRnSourcemapGeneratorTaskTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val server = MockWebServer()

    @After
    fun stop() = server.shutdown()

    /**
     * An app set up as React Native's build script would: a `react` map and a copy task for the bundle.
     */
    private fun reactNativeApp(bundleDir: File, configure: (Project) -> Unit = {}) =
        uploadingApp(tmp.root, server) {
            // jsBundleDirRelease gives the bundle folder and bundleAssetName its file name. The
            // copy task is registered empty because only its name is looked up.
            it.extensions.extraProperties.set(
                "react",
                mapOf("jsBundleDirRelease" to bundleDir.path, "bundleAssetName" to "main.jsbundle")
            )
            it.tasks.register("copyReleaseBundledJs")
            configure(it)
        }

    private fun copyTaskDependencies(project: Project) =
        project.tasks.getByName("copyReleaseBundledJs").let { it.taskDependencies.getDependencies(it) }

    @Test
    fun `the copy task depends on the generator, which copies and uploads the bundle and its map`() {
        server.enqueue(MockResponse())
        val bundleDir = tmp.newFolder("bundle")
        File(bundleDir, "main.jsbundle").writeText("var app = 1;")
        val project = reactNativeApp(bundleDir)

        val dependencies = copyTaskDependencies(project)
        val generator = project.tasks.getByName("embraceRNSourcemapGeneratorForRelease")
        // The generator is the copy task's only dependency.
        assertEquals(setOf(generator), dependencies)

        // No map yet: nothing is sent.
        TestProjects.run(generator)
        assertEquals(0, server.requestCount)

        // The map is expected under generated/sourcemaps/react/release and named after the bundle
        // with .map added.
        val map = File(project.buildDir, "generated/sourcemaps/react/release/main.jsbundle.map")
        map.parentFile.mkdirs()
        map.writeText("""{"version":3}""")
        TestProjects.run(generator)

        // Both files are copied to the output folder under their own names.
        val out = File(project.buildDir, "outputs/embrace/release")
        assertEquals("var app = 1;", File(out, "main.jsbundle").readText())
        assertEquals("""{"version":3}""", File(out, "main.jsbundle.map").readText())
        val request = server.takeRequest()
        assertEquals("/v2/store/sourcemap", request.path)
        val parts = request.parts()
        assertEquals(APP_ID, parts["app"]!!.second)
        // Exactly these five parts are sent, no more.
        assertEquals(setOf("app", "token", "id", "bundle", "sourcemap"), parts.keys)
        assertEquals(Pair("main.jsbundle", "var app = 1;"), parts["bundle"])
        assertEquals(Pair("main.jsbundle.map", """{"version":3}"""), parts["sourcemap"])
    }

    @Test
    fun `without the react property the bundle task's folder and the default map name are used`() {
        server.enqueue(MockResponse())
        val assets = tmp.newFolder("assets")
        File(assets, "index.android.bundle").writeText("var app = 2;")
        val project = uploadingApp(tmp.root, server) {
            // Without react, the bundle folder comes from the bundle task's generatedAssetsFolders
            // extra property, and the names index.android.bundle and its .map are used.
            it.tasks.register("bundleReleaseJsAndAssets") { task -> task.extensions.extraProperties.set("generatedAssetsFolders", it.files(assets)) }
            it.tasks.register("copyReleaseBundledJs")
        }
        // The dependency set is read but not checked, and the generator is looked up only after
        // it.
        copyTaskDependencies(project)
        File(project.buildDir, "generated/sourcemaps/react/release/index.android.bundle.map").apply { parentFile.mkdirs() }.writeText("{}")
        TestProjects.run(project.tasks.getByName("embraceRNSourcemapGeneratorForRelease"))

        // Waits up to ten seconds for the upload, and the !! fails the test if none arrives.
        val parts = server.takeRequest(10, TimeUnit.SECONDS)!!.parts()
        assertEquals(Pair("index.android.bundle", "var app = 2;"), parts["bundle"])
        assertEquals(Pair("index.android.bundle.map", "{}"), parts["sourcemap"])
    }

    @Test
    fun `disableRNBundleRetriever leaves the copy task without the generator`() {
        val project = reactNativeApp(tmp.newFolder("bundle")) {
            it.extensions.getByType(SwazzlerExtension::class.java).disableRNBundleRetriever.set(true)
        }
        // With disableRNBundleRetriever set, the copy task gets no dependency and no generator
        // task is registered.
        assertTrue(copyTaskDependencies(project).isEmpty())
        assertNull(project.tasks.findByName("embraceRNSourcemapGeneratorForRelease"))
    }
}

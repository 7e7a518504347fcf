/*
 * Checks how the plugin sets up an Android app project built by TestProjects. It covers which
 * tasks each variant gets and where each variant's app id and API token come from: the config file
 * in a source folder, the environment, or the embrace extension. It also covers how invalid config
 * fails, how swazzler-config.json overrides extension settings, and that nothing is configured
 * without the Android application plugin. Each test builds a fresh project in a temporary folder,
 * and config files are written before androidApp is called so the plugin reads them while
 * configuring.
 */
package io.embrace.android.gradle.swazzler.plugin

import io.embrace.android.gradle.swazzler.TestProjects
import io.embrace.android.gradle.swazzler.TestProjects.API_TOKEN
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtension
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import io.embrace.android.gradle.swazzler.plugin.task.ResourceInjectionTask
import java.io.File
import org.gradle.testfixtures.ProjectBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class SwazzlerPluginTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Looks up a variant's resource injection task by its capitalised variant suffix, such as
     * Debug or Release. getByName throws if the plugin did not register that task, which fails the
     * calling test.
     */
    private fun injectTask(project: org.gradle.api.Project, variant: String) =
        project.tasks.getByName("injectEmbraceResources$variant") as ResourceInjectionTask

    @Test
    fun `applying the plugin registers each variant's tasks with the config file's values`() {
        val project = TestProjects.androidApp(tmp.root)

        for (variant in listOf("Debug", "Release")) {
            val config = injectTask(project, variant).variantConfiguration.get()
            assertEquals("abcde", config.appId)
            assertEquals(API_TOKEN, config.apiToken)
            // variantName holds the lowercase variant, so Debug is expected as debug.
            assertEquals(variant.lowercase(), config.variantName)
        }
        assertNotNull(project.tasks.findByName("deobfuscationArtifactUploadTaskRelease"))
        assertTrue(project.extensions.getByName("swazzler") is SwazzlerExtension)
    }

    @Test
    fun `a variant folder's config file wins over main's`() {
        // src/release is the release variant's source folder, so its config replaces main's only
        // for release and debug keeps abcde.
        File(tmp.root, "src/release").mkdirs()
        File(tmp.root, "src/release/embrace-config.json").writeText("""{"app_id":"vwxyz","api_token":"$API_TOKEN"}""")
        val project = TestProjects.androidApp(tmp.root)

        assertEquals("vwxyz", injectTask(project, "Release").variantConfiguration.get().appId)
        assertEquals("abcde", injectTask(project, "Debug").variantConfiguration.get().appId)
    }

    @Test
    fun `invalid configurations fail with their message`() {
        // Each entry pairs a config file body with a message fragment. The fragment only has to
        // appear as a substring somewhere in the failure's cause chain, so a partial text such as
        // api_token in is enough.
        val cases = mapOf(
            """{"app_id":"abc","api_token":"$API_TOKEN"}""" to "app_id must contain 5 characters",
            """{"app_id":"","api_token":"$API_TOKEN"}""" to "app_id is missing or empty",
            """{"app_id":"abcde"}""" to "api_token in",
            """{"app_id":"abcde","api_token":"short"}""" to "must contain 32 characters",
            """{"app_id":"abcde","api_token":"$API_TOKEN","ndk_enabled":"yes"}""" to "ndk_enabled",
            """{"app_id":"abcde",""" to "contains invalid JSON"
        )
        // Each case gets its own folder named by its index, so one case's files cannot leak into
        // the next project.
        cases.entries.forEachIndexed { index, (json, message) ->
            assertFailsWith(message) { TestProjects.androidApp(tmp.newFolder("case$index"), embraceConfig = json) }
        }
        // With no config file and nothing set on the extension, the failure names appId.
        assertFailsWith("appId cannot be null") { TestProjects.androidApp(tmp.newFolder("noConfig"), embraceConfig = null) }
    }

    @Test
    fun `the api token falls back to EMBRACE_API_TOKEN and the extension supplies the config without a file`() {
        val envToken = "fedcba9876543210fedcba9876543210"
        // The variable exists only while the block runs, so other tests do not see it.
        withEnv("EMBRACE_API_TOKEN", envToken) {
            val fromFile = TestProjects.androidApp(tmp.newFolder("file"), embraceConfig = """{"app_id":"abcde"}""")
            assertEquals(envToken, injectTask(fromFile, "Release").variantConfiguration.get().apiToken)

            // embraceConfig = null leaves out the file, so the app id can only come from the
            // embrace extension set in this configure callback.
            val fromExtension = TestProjects.androidApp(tmp.newFolder("ext"), embraceConfig = null) {
                (it.extensions.getByName("embrace") as EmbraceExtension).appId.set("qwert")
            }
            val config = injectTask(fromExtension, "Debug").variantConfiguration.get()
            assertEquals("qwert", config.appId)
            assertEquals(envToken, config.apiToken)
        }
    }

    @Test
    fun `swazzler-config json overrides the extension and a malformed one falls back to defaults`() {
        // Builds a project with the given swazzler-config.json in src/main and the extension's
        // disableDependencyInjection set. It then reports whether embrace-android-sdk was added to
        // implementation.
        fun sdkInstalled(json: String, extensionDisablesInjection: Boolean): Boolean {
            val dir = tmp.newFolder()
            File(dir, "src/main").mkdirs()
            File(dir, "src/main/swazzler-config.json").writeText(json)
            val project = TestProjects.androidApp(dir) {
                it.extensions.getByType(SwazzlerExtension::class.java).disableDependencyInjection.set(extensionDisablesInjection)
            }
            return project.configurations.getByName("implementation").dependencies.any { it.name == "embrace-android-sdk" }
        }

        // A valid file setting true wins over the extension's false, so no SDK is added.
        assertFalse(sdkInstalled("""{"disable_dependency_injection": true}""", extensionDisablesInjection = false))
        // A file that fails to parse: every setting, the extension's too, falls back to its default.
        assertTrue(sdkInstalled("""{"disable_dependency_injection": true""", extensionDisablesInjection = true))
    }

    @Test
    fun `testing checkpoints are written only with the property on`() {
        // The checkpoint file is written only when the embrace.testingCheckpoints project property
        // is true. The check needs the three entries to be present, not in any order.
        TestProjects.androidApp(tmp.root, props = mapOf("embrace.testingCheckpoints" to "true"))
        val lines = File(tmp.root, "build/embrace-test-checkpoints.txt").readLines()
        assertTrue(lines.containsAll(listOf("started plugin", "finished plugin", "registered injectEmbraceResourcesRelease")))

        val other = tmp.newFolder()
        // A second project without the property, in its own folder, so the first project's file
        // cannot make this check pass.
        TestProjects.androidApp(other)
        assertFalse(File(other, "build/embrace-test-checkpoints.txt").exists())
    }

    @Test
    fun `without the android application plugin nothing is configured`() {
        val project = ProjectBuilder.builder().withProjectDir(tmp.root).build()
        project.pluginManager.apply("io.embrace.swazzler")

        assertTrue(project.extensions.findByName("embrace") == null)
        // Without the Android application plugin, the plugin registers no task at all, not just no
        // Embrace ones.
        assertTrue(project.tasks.isEmpty())
    }

    /**
     * Passes when block throws and some message in the exception's cause chain contains message.
     * The return inside catch is what skips the final fail, so a block that completes normally
     * fails the test.
     */
    private fun assertFailsWith(message: String, block: () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            // generateSequence follows cause until it is null, and mapNotNull drops throwables
            // that carry no message.
            val messages = generateSequence<Throwable>(e) { it.cause }.mapNotNull { it.message }.toList()
            assertTrue("no '$message' in $messages", messages.any { it.contains(message) })
            return
        }
        fail("expected a failure with '$message'")
    }

    @Suppress("UNCHECKED_CAST")
    private fun withEnv(key: String, value: String, block: () -> Unit) {
        val env = System.getenv()
        val field = env.javaClass.getDeclaredField("m").apply { isAccessible = true }
        val map = field.get(env) as MutableMap<String, String>
        map[key] = value
        try {
            block()
        } finally {
            // Runs even when block throws or an assertion fails, so the variable does not outlive
            // the test.
            map.remove(key)
        }
    }
}

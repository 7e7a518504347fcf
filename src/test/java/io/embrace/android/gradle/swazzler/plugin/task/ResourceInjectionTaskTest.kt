/*
 * Checks the task that writes a variant's Embrace settings as string resources into
 * generated/embrace/res/<variant dir>/values/build_info.xml. inject runs one variant's
 * injectEmbraceResources task and returns the file's text, and value extracts one entry from that
 * text with a regex, so each assertion compares a single resource. Build ids are checked against
 * the BuildIdProvider registered as a shared build service in the same project.
 */
package io.embrace.android.gradle.swazzler.plugin.task

import io.embrace.android.gradle.swazzler.TestProjects
import io.embrace.android.gradle.swazzler.TestProjects.API_TOKEN
import io.embrace.android.gradle.swazzler.config.smart.SmartConfiguration
import io.embrace.android.gradle.swazzler.plugin.buildid.BuildIdProvider
import io.embrace.android.gradle.swazzler.plugin.buildid.BuildIdProviderBuildService
import java.io.File
import java.util.Base64
import org.gradle.api.Project
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ResourceInjectionTaskTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Flavored variants write into a nested folder, e.g. paidRelease into paid/release, so the
     * folder is passed separately; capitalize turns paidRelease into the task suffix PaidRelease.
     */
    private fun inject(project: Project, variant: String, dirName: String = variant): String {
        TestProjects.run(project.tasks.getByName("injectEmbraceResources${variant.capitalize()}"))
        return File(project.buildDir, "generated/embrace/res/$dirName/values/build_info.xml").readText()
    }

    /**
     * Returns null when no entry has that name; the capture stops at the first '<'.
     */
    private fun value(xml: String, name: String) =
        Regex("<string name=\"$name\">([^<]*)</string>").find(xml)?.groupValues?.get(1)

    @Test
    fun `build info of each variant holds its config, flavor, build type and build id`() {
        val sdkConfig = """{"session":{"max_session_seconds":60}}"""
        val project = TestProjects.androidApp(
            tmp.root,
            flavors = true,
            embraceConfig = """{"app_id":"abcde","api_token":"$API_TOKEN","ndk_enabled":true,"sdk_config":$sdkConfig}"""
        )
        // The registration is named after the service class's full name; get() yields the provider
        // whose id for each variant is the expected value.
        val buildIds = project.gradle.sharedServices.registrations
            .getByName(BuildIdProviderBuildService::class.java.name).service.get() as BuildIdProvider

        val paid = inject(project, "paidRelease", "paid/release")
        assertEquals("abcde", value(paid, "emb_app_id"))
        assertEquals("true", value(paid, "emb_ndk_enabled"))
        // sdk_config is stored as Base64 of its JSON text, so decoding must give back the nested
        // object exactly as written.
        assertEquals(sdkConfig, String(Base64.getDecoder().decode(value(paid, "emb_sdk_config"))))
        assertEquals("paid", value(paid, "emb_build_flavor"))
        assertEquals("release", value(paid, "emb_build_type"))
        assertEquals(buildIds.getBuildIdFor("paidRelease"), value(paid, "emb_build_id"))
        // The smart configuration is an input, so a change to it alone runs the task again.
        val inputs = project.tasks.getByName("injectEmbraceResourcesPaidRelease").inputs.properties
        assertEquals(true, (inputs["smartConfiguration"] as SmartConfiguration).ndkEnabled)

        val free = inject(project, "freeRelease", "free/release")
        // Each variant gets its own build id.
        assertNotEquals(value(paid, "emb_build_id"), value(free, "emb_build_id"))

        // An app without flavors and with default config writes into res/debug, has no flavor
        // entry and writes ndk_enabled as false.
        val plain = inject(TestProjects.androidApp(tmp.newFolder()), "debug")
        assertFalse(plain.contains("emb_build_flavor"))
        assertTrue(plain.contains("<string name=\"emb_ndk_enabled\">false</string>"))
    }
}

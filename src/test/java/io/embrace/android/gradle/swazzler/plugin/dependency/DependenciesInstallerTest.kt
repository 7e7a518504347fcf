/*
 * Checks which Embrace dependencies the plugin adds to the implementation configuration. The
 * outcome depends on the libraries the app already declares and on the swazzler extension
 * settings. Each test reads the final implementation dependencies as group:name:version strings.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency

import io.embrace.android.gradle.swazzler.TestProjects
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import org.gradle.api.Project
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class DependenciesInstallerTest {

    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Declared dependencies and extension settings are applied in the configure callback.
     * Returning a set makes the comparison ignore order.
     */
    private fun implementationOf(vararg declared: String, swazzler: (SwazzlerExtension) -> Unit = {}): Set<String> {
        val project: Project = TestProjects.androidApp(tmp.root, configure = { p ->
            declared.forEach { p.dependencies.add("implementation", it) }
            swazzler(p.extensions.getByType(SwazzlerExtension::class.java))
        })
        return project.configurations.getByName("implementation").dependencies
            .map { "${it.group}:${it.name}:${it.version}" }.toSet()
    }

    @Test
    fun pluginAddsCoreSdkAndOkHttpWrapperToOkHttpApp() {
        assertEquals(
            setOf(
                "com.squareup.okhttp3:okhttp:4.9.0",
                "io.embrace:embrace-android-sdk:5.9.0",
                "io.embrace:embrace-android-okhttp3:5.9.0"
            ),
            implementationOf("com.squareup.okhttp3:okhttp:4.9.0")
        )
    }

    @Test
    fun declaredSdkVersionIsKeptWrappersFollowItAndDeclaredWrapperIsNotAddedTwice() {
        val declared = arrayOf(
            "io.embrace:embrace-android-sdk:5.12.1",
            "com.android.volley:volley:1.2.1",
            "com.squareup.retrofit2:retrofit:2.9.0",
            "io.embrace:embrace-android-okhttp3:5.11.0"
        )
        // The declared SDK 5.12.1 sets the wrapper version, so volley gets 5.12.1. The declared
        // okhttp3 wrapper stays at 5.11.0 and is not added a second time, and no wrapper is
        // expected for retrofit.
        assertEquals(
            declared.toSet() + "io.embrace:embrace-android-volley:5.12.1",
            implementationOf(*declared)
        )
    }

    @Test
    fun disabledDependencyInjectionAddsNothing() {
        assertEquals(
            setOf("com.squareup.okhttp3:okhttp:4.9.0"),
            implementationOf("com.squareup.okhttp3:okhttp:4.9.0") { it.disableDependencyInjection.set(true) }
        )
    }
}

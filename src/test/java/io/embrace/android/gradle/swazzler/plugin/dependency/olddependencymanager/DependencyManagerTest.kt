/*
 * Tests the older dependency manager, which adds Embrace artifacts when Gradle is about to resolve
 * a configuration rather than while the project is configured. It also tests the manager's version
 * rules for OkHttp and Retrofit. Resolution is simulated by calling beforeResolve on the build's
 * DependencyResolutionListener broadcaster directly.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency.olddependencymanager

import io.embrace.android.gradle.swazzler.TestProjects
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import org.gradle.api.artifacts.DependencyResolutionListener
import org.gradle.api.internal.GradleInternal
import org.gradle.internal.event.ListenerManager
import org.gradle.testfixtures.ProjectBuilder
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class DependencyManagerTest {

    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun oldManagerAddsSdkOnRuntimeResolutionOnlySkipsOkHttp32AndForcesVolley() {
        val project = TestProjects.androidApp(tmp.root, configure = { p ->
            p.extensions.getByType(SwazzlerExtension::class.java).apply {
                // Selects the older manager and forces the volley wrapper, even though no volley
                // library is declared.
                useNewDependencyInstaller.set(false)
                forceVolleyWrapperInjection.set(true)
            }
        })
        // okhttp 3.2.0 is outside the supported range, so no okhttp3 wrapper is expected.
        project.dependencies.add("releaseRuntimeClasspath", "com.squareup.okhttp3:okhttp:3.2.0")
        // Gradle's part: the listener registered on the build hears a configuration about to resolve.
        val gradle = (project.gradle as GradleInternal).services.get(ListenerManager::class.java)
            .getBroadcaster(DependencyResolutionListener::class.java)

        // A compile classpath about to resolve adds nothing to implementation.
        gradle.beforeResolve(project.configurations.getByName("releaseCompileClasspath").incoming)
        assertEquals(0, project.configurations.getByName("implementation").dependencies.size)

        gradle.beforeResolve(project.configurations.getByName("releaseRuntimeClasspath").incoming)
        // Runtime classpath resolution adds the SDK, its sources and javadoc entries, and volley,
        // compared in this order.
        assertEquals(
            listOf(
                "io.embrace:embrace-android-sdk:5.9.0",
                "io.embrace:embrace-android-sdk:5.9.0-sources",
                "io.embrace:embrace-android-sdk:5.9.0-javadoc",
                "io.embrace:embrace-android-volley:5.9.0"
            ),
            project.configurations.getByName("implementation").dependencies.map { "${it.group}:${it.name}:${it.version}" }
        )
    }

    @Test
    fun okHttpAndRetrofitVersionRules() {
        val handler = ProjectBuilder.builder().withProjectDir(tmp.newFolder()).build().dependencies
        // Of these versions, okhttp passes from 3.12.0 up and retrofit from 2.1.0 up. 2.7.5,
        // 3.2.0, 1.9.0 and 2.0.2 are rejected.
        val okHttp = listOf("2.7.5", "3.2.0", "3.12.0", "4.9.0")
            .map { DependencyManager.isSupportedOkHttp3Library(handler.create("com.squareup.okhttp3:okhttp:$it")) }
        val retrofit = listOf("1.9.0", "2.0.2", "2.1.0", "2.10.0")
            .map { DependencyManager.isSupportedRetrofitLibrary(handler.create("com.squareup.retrofit2:retrofit:$it")) }
        assertEquals(listOf(false, false, true, true), okHttp)
        assertEquals(listOf(false, false, true, true), retrofit)
        // A dependency declared with no version counts as unsupported.
        assertEquals(false, DependencyManager.isSupportedOkHttp3Library(handler.create("com.squareup.okhttp3:okhttp")))
    }
}

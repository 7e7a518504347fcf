package io.embrace.android.gradle.swazzler

import com.android.build.gradle.AppExtension
import io.embrace.android.gradle.swazzler.plugin.SwazzlerPlugin
import java.io.File
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder

/**
 * Builds Android app projects with the plugin applied, inside real Gradle and AGP.
 */
object TestProjects {
    const val APP_ID = "abcde"
    const val API_TOKEN = "0123456789abcdef0123456789abcdef"
    const val VALID_CONFIG = """{"app_id":"$APP_ID","api_token":"$API_TOKEN"}"""

    /**
     * An app (debug, release with minify; free/paid flavors when [flavors]) with [props] as
     * project properties, [embraceConfig] as src/main/embrace-config.json, the plugin applied and
     * [configure] run as the build script would, then evaluated.
     */
    fun androidApp(
        dir: File,
        props: Map<String, String> = emptyMap(),
        embraceConfig: String? = VALID_CONFIG,
        flavors: Boolean = false,
        configure: (Project) -> Unit = {}
    ): Project {
        val project = ProjectBuilder.builder().withProjectDir(dir).build()
        // Extra properties, which the project's property lookups see as they would -P values.
        props.forEach { (key, value) -> project.extensions.extraProperties.set(key, value) }
        // A minimal manifest. The namespace set below gives AGP the package.
        File(dir, "src/main").mkdirs()
        File(dir, "src/main/AndroidManifest.xml").writeText("<manifest/>")
        if (embraceConfig != null) {
            File(dir, "src/main/embrace-config.json").writeText(embraceConfig)
        }
        // The order matches a build script: AGP, then the plugin, then configure, then evaluation.
        project.pluginManager.apply("com.android.application")
        val android = project.extensions.getByName("android") as AppExtension
        android.compileSdkVersion(30)
        android.namespace = "io.embrace.test"
        // Release is minified so tests cover a minified variant as well as debug.
        android.buildTypes.getByName("release").isMinifyEnabled = true
        if (flavors) {
            android.flavorDimensions("tier")
            android.productFlavors.create("free") { it.dimension = "tier" }
            android.productFlavors.create("paid") { it.dimension = "tier" }
        }
        project.pluginManager.apply(SwazzlerPlugin::class.java)
        configure(project)
        (project as ProjectInternal).evaluate()
        return project
    }

    /**
     * Runs a task's actions, as Gradle does when it executes the task.
     */
    fun run(task: Task) = task.actions.forEach { it.execute(task) }
}

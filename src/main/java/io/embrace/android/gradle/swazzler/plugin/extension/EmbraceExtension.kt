package io.embrace.android.gradle.swazzler.plugin.extension

import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.provider.Property

/**
 * The `embrace {}` block of a build script. `network {}` and `session {}` are deprecated: values
 * set there only trigger a warning when the variant configuration is built.
 */
abstract class EmbraceExtension(project: Project) {
    /**
     * May stay unset, because the error messages name embrace-config.json as the other source.
     */
    val appId: Property<String> = project.objects.property(String::class.java)
    val apiToken: Property<String> = project.objects.property(String::class.java)
    val network = NetworkConfig()
    val session = SessionConfig()

    /**
     * Both forms configure the single network instance, so repeated blocks add to domains and
     * overwrite the limit.
     */
    fun network(action: Action<NetworkConfig>) = action.execute(network)

    fun session(action: Action<SessionConfig>) = action.execute(session)

    class NetworkConfig {
        var defaultCaptureLimit: Int? = null
        val domains: MutableList<String> = mutableListOf()
    }

    class SessionConfig {
        var maxSessionSeconds: Int? = null
    }
}

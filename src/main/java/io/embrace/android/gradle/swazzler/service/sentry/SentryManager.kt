package io.embrace.android.gradle.swazzler.service.sentry

import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzlerConfiguration
import io.embrace.android.gradle.swazzler.util.AgpVersion
import io.embrace.android.gradle.swazzler.util.SystemWrapper
import io.sentry.Sentry
import io.sentry.SentryEvent
import io.sentry.SentryLevel
import io.sentry.protocol.Message
import org.gradle.api.Project

/**
 * Reports the plugin's own failures through the Sentry client. No DSN is set here: the client
 * reads one only from its external configuration (SENTRY_DSN, sentry.properties) and stays off
 * without it, which makes every call below a no-op.
 */
class SentryManager private constructor() {

    fun addBreadcrumb(message: String) = Sentry.addBreadcrumb(message)

    fun sendException(throwable: Throwable) {
        Sentry.captureException(throwable)
    }

    /**
     * Null ids become empty tags, so every event carries all three keys.
     */
    fun sendEvent(level: SentryLevel, message: String, appId: String?, version: String?, variant: String?) {
        val event = SentryEvent().apply {
            this.level = level
            this.message = Message().apply { this.message = message }
            setTag(TAG_APP_ID, appId.orEmpty())
            setTag(TAG_PLUGIN_VERSION, version.orEmpty())
            setTag(TAG_VARIANT, variant.orEmpty())
        }
        Sentry.captureEvent(event)
    }

    /**
     * Tags every later report with the build's environment and swazzler settings.
     */
    fun addStaticDataTags(
        project: Project,
        systemWrapper: SystemWrapper,
        swazzlerConfiguration: SwazzlerConfiguration
    ) {
        // These tags go on the global scope, so they reach every later event and exception.
        Sentry.configureScope { scope ->
            scope.setTag("gradle_version", project.gradle.gradleVersion)
            scope.setTag("agp_version", AgpVersion.CURRENT.version.toString())
            scope.setTag("java_version", systemWrapper.getProperty("java.version").orEmpty())
            scope.setTag("os", systemWrapper.getProperty("os.name").orEmpty())
            scope.setTag("new_dependency_installer", swazzlerConfiguration.shouldUseNewDependencyInstaller().toString())
        }
    }

    companion object {
        private const val TAG_APP_ID = "app_id"
        private const val TAG_VARIANT = "variant"
        private const val TAG_PLUGIN_VERSION = "plugin_version"

        /**
         * There is a single instance. The state it works on lives in the Sentry global scope, not
         * in this object.
         */
        private val instance = SentryManager()

        @JvmStatic
        fun getInstance(): SentryManager = instance

        @JvmStatic
        fun initializeForProject(project: Project) {
            // Once Sentry is enabled, later calls return before setting the project tag, so that
            // tag keeps the name of the first project initialised.
            if (Sentry.isEnabled()) {
                return
            }
            Sentry.init { options ->
                options.isEnableExternalConfiguration = true
                options.dsn = ""
            }
            Sentry.configureScope { it.setTag("project", project.name) }
        }

        /**
         * Tags later reports with the app and variant. The API token is not sent.
         */
        @JvmStatic
        fun setAppSentryTags(apiToken: String?, appId: String?, variant: String?) {
            // Uses the same tag keys as sendEvent, so these values also appear on its events
            // unless sendEvent sets its own.
            Sentry.configureScope { scope ->
                scope.setTag(TAG_APP_ID, appId.orEmpty())
                scope.setTag(TAG_VARIANT, variant.orEmpty())
            }
        }
    }
}

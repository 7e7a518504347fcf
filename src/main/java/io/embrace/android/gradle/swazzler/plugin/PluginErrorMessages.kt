/*
 * Holds the fixed error texts shown to users; the JvmStatic annotations let Java callers read them
 * as static members of the object.
 */
package io.embrace.android.gradle.swazzler.plugin

/**
 * Messages shown to the user when the plugin fails.
 */
object PluginErrorMessages {

    @JvmStatic
    val notSetAppIdError =
        "Embrace app id is not set. Set app_id in embrace-config.json or appId in the embrace {} extension."

    @JvmStatic
    val notSetApiTokenError =
        "Embrace API token is not set. Set api_token in embrace-config.json, apiToken in the embrace {} extension " +
            "or the EMBRACE_API_TOKEN environment variable."

    /**
     * Begins with a space so it can be appended directly after another message.
     */
    @JvmStatic
    val projectCleanNeeded = " Please run a clean build (./gradlew clean) and try again."

    /**
     * Both arguments are inserted as given, so a null value appears as the text "null".
     */
    @JvmStatic
    fun getInvalidApiTokenError(appId: String?, apiToken: String?) =
        "The symbol server refused the upload: API token $apiToken is not valid for app id $appId. " +
            "Check the api_token in embrace-config.json."
}

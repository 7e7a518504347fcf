/*
 * Turns the parsed embrace-config.json tree into a VariantConfiguration for one variant, taking
 * the variant name and version from the constructor rather than from the JSON. deserialize
 * requires an object root, then reads each known key through value, which maps a missing or
 * JSON-null key to null and hands anything else to read. read checks the element's JSON kind
 * against the key before running the getter, so a mistyped key fails with SwazzlerException
 * instead of being coerced.
 */
package io.embrace.android.gradle.swazzler.config

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.SwazzlerException
import io.embrace.android.gradle.swazzler.config.unity.UnityConfig
import java.lang.reflect.Type

/**
 * read picks its type check by these key names, so a new key needs its own case there or it is
 * checked as an object.
 */
private const val KEY_APP_ID = "app_id"
private const val KEY_API_TOKEN = "api_token"
private const val KEY_NDK_ENABLED = "ndk_enabled"
private const val KEY_SDK_CONFIG = "sdk_config"
private const val KEY_UNITY = "unity"

/**
 * Reads embrace-config.json. `sdk_config` is kept as its JSON text; a key of the wrong type
 * throws [SwazzlerException] naming it.
 */
class VariantConfigurationDeserializer(
    private val logger: Logger<*>,
    private val variantName: String?,
    private val variantVersion: String?
) : JsonDeserializer<VariantConfiguration> {

    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): VariantConfiguration {
        // The root goes through read under the key "root", which lands in the object case.
        val root = read(json, "root") { it.asJsonObject }
        val config = VariantConfiguration(
            appId = root.value(KEY_APP_ID) { it.asString },
            apiToken = root.value(KEY_API_TOKEN) { it.asString },
            ndkEnabled = root.value(KEY_NDK_ENABLED) { it.asBoolean },
            sdkConfig = root.value(KEY_SDK_CONFIG) { it.asJsonObject.toString() },
            unityConfig = root.value(KEY_UNITY) { context.deserialize<UnityConfig>(it.asJsonObject, UnityConfig::class.java) },
            variantName = variantName,
            variantVersion = variantVersion
        )
        logger.debug("Read Embrace config for variant=$variantName")
        return config
    }

    private fun <T> JsonObject.value(key: String, reader: (JsonElement) -> T): T? {
        val element = get(key)
        return if (element == null || element.isJsonNull) null else read(element, key, reader)
    }

    private fun <T> read(element: JsonElement, key: String, reader: (JsonElement) -> T): T {
        // Boolean and string getters accept numbers and strings alike, so the kind is checked too.
        val kindOk = when (key) {
            // For example "app_id": 123 fails here, even though asString alone would turn it into
            // "123".
            KEY_APP_ID, KEY_API_TOKEN -> element.isJsonPrimitive && element.asJsonPrimitive.isString
            KEY_NDK_ENABLED -> element.isJsonPrimitive && element.asJsonPrimitive.isBoolean
            else -> element.isJsonObject
        }
        if (!kindOk) {
            throw SwazzlerException("$key has the wrong type: $element")
        }
        return reader(element)
    }
}

package io.embrace.android.gradle.swazzler.config

import io.embrace.android.gradle.swazzler.config.swazzle.SwazzleDirective
import java.io.Serializable

/**
 * The symbol server used when `embrace.baseUrl` is not set.
 */
const val DEFAULT_BASE_URL = "https://dsym-store.embrace.io"

/**
 * Plugin configuration: where artifacts are uploaded and which classes are swazzled.
 */
class Config(
    val symbolStoreHostUrl: String? = null
) : Serializable {
    /**
     * A getter with no backing field, so the directives are read from the package-level set on
     * each access and are not serialized with Config.
     */
    val swazzleDirectives: Set<SwazzleDirective>
        get() = io.embrace.android.gradle.swazzler.config.swazzle.swazzleDirectives
}

/**
 * The symbol server's base URL, without a trailing slash.
 */
val Config.baseUrl: String
    get() = (symbolStoreHostUrl?.takeIf { it.isNotBlank() } ?: DEFAULT_BASE_URL).trimEnd('/')

package io.embrace.android.gradle.swazzler.util

import java.io.Serializable

/**
 * Reads system properties and environment variables, so callers can be given other values.
 */
open class SystemWrapper : Serializable {
    /**
     * Returns null when the property or variable is unset. The class is Serializable so it can be
     * held by values Gradle serializes.
     */
    open fun getProperty(key: String): String? = System.getProperty(key)
    open fun getenv(key: String): String? = System.getenv(key)
}

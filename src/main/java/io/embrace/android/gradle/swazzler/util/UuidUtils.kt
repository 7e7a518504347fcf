package io.embrace.android.gradle.swazzler.util

import java.util.UUID

/**
 * Example: 123e4567-e89b-12d3-a456-426614174000 becomes 123E4567E89B12D3A456426614174000.
 */
object UuidUtils {
    /**
     * A random UUID as 32 upper-case hex characters, without dashes.
     */
    @JvmStatic
    fun generateEmbraceUuid(): String = UUID.randomUUID().toString().replace("-", "").uppercase()
}

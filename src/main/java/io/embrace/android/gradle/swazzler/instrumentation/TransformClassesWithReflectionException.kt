package io.embrace.android.gradle.swazzler.instrumentation

/**
 * A reflective call into AGP's instrumentation API failed.
 */
class TransformClassesWithReflectionException(message: String, cause: Throwable?) : RuntimeException(message, cause)

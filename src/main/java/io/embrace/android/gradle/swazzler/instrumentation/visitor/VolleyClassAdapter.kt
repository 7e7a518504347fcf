/*
 * Supplies one hook for parseAndDeliverNetworkError to MethodHookClassAdapter; accept admits only
 * NetworkDispatcher itself, by exact name.
 */
package io.embrace.android.gradle.swazzler.instrumentation.visitor

import com.android.build.api.instrumentation.ClassContext
import org.objectweb.asm.ClassVisitor

/**
 * Calls the SDK's `_preParseAndDeliverNetworkError(request, error)` first in
 * `parseAndDeliverNetworkError` of `com.android.volley.NetworkDispatcher`.
 */
class VolleyClassAdapter(
    api: Int,
    next: ClassVisitor,
    logger: (() -> String) -> Unit
) : MethodHookClassAdapter(api, next, logger, HOOKS) {

    companion object {
        /**
         * receiverType is null, so this is not loaded: the hook gets just the Request and
         * VolleyError, read from local slots 1 and 2, and its descriptor equals the method's own.
         */
        private val HOOKS = listOf(
            MethodHook(
                "parseAndDeliverNetworkError",
                "(Lcom/android/volley/Request;Lcom/android/volley/VolleyError;)V",
                "io/embrace/android/embracesdk/volley/swazzle/callback/com/android/volley/NetworkDispatcher",
                "_preParseAndDeliverNetworkError",
                null
            )
        )

        fun accept(classContext: ClassContext): Boolean =
            classContext.currentClassData.className == "com.android.volley.NetworkDispatcher"
    }
}

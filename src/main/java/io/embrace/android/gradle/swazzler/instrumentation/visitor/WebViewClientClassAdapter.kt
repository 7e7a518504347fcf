/*
 * Supplies one hook for onPageStarted to MethodHookClassAdapter; accept admits any class whose
 * superclass list contains WebViewClient.
 */
package io.embrace.android.gradle.swazzler.instrumentation.visitor

import com.android.build.api.instrumentation.ClassContext
import org.objectweb.asm.ClassVisitor

/**
 * Calls `WebViewClientSwazzledHooks._preOnPageStarted(view, url, favicon)` first in
 * `onPageStarted` of subclasses of `WebViewClient`.
 */
class WebViewClientClassAdapter(
    api: Int,
    next: ClassVisitor,
    logger: (() -> String) -> Unit
) : MethodHookClassAdapter(api, next, logger, HOOKS) {

    companion object {
        /**
         * With no receiver, the hook descriptor is built from the three parameters alone, loaded
         * from slots 1 to 3, so argsSize adds 3 to the stack maximum.
         */
        private val HOOKS = listOf(
            MethodHook(
                "onPageStarted",
                "(Landroid/webkit/WebView;Ljava/lang/String;Landroid/graphics/Bitmap;)V",
                "io/embrace/android/embracesdk/WebViewClientSwazzledHooks",
                "_preOnPageStarted",
                null
            )
        )

        fun accept(classContext: ClassContext): Boolean =
            classContext.currentClassData.superClasses.contains("android.webkit.WebViewClient")
    }
}

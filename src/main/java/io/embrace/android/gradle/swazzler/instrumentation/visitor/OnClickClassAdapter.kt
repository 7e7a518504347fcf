/*
 * Gives MethodHookClassAdapter one hook for onClick(View); the hook receives this typed as the
 * listener interface, then the View from slot 1, so argsSize adds 2 to the stack maximum.
 */
package io.embrace.android.gradle.swazzler.instrumentation.visitor

import com.android.build.api.instrumentation.ClassContext
import org.objectweb.asm.ClassVisitor

/**
 * Calls `ViewSwazzledHooks.OnClickListener._preOnClick(this, view)` first in `onClick` of
 * implementers of `View$OnClickListener`.
 */
class OnClickClassAdapter(
    api: Int,
    next: ClassVisitor,
    logger: (() -> String) -> Unit
) : MethodHookClassAdapter(api, next, logger, HOOKS) {

    companion object {
        private val HOOKS = listOf(
            MethodHook(
                "onClick",
                "(Landroid/view/View;)V",
                "io/embrace/android/embracesdk/ViewSwazzledHooks\$OnClickListener",
                "_preOnClick",
                "android/view/View\$OnClickListener"
            )
        )

        /**
         * Compares dotted names, the form ClassData reports, unlike the slashed names in HOOKS.
         */
        fun accept(classContext: ClassContext): Boolean =
            classContext.currentClassData.interfaces.contains("android.view.View\$OnClickListener")
    }
}

/*
 * Gives MethodHookClassAdapter one hook for onLongClick(View), which returns boolean; the hook
 * returns void and runs at the start, so the method's own result is left as it was.
 */
package io.embrace.android.gradle.swazzler.instrumentation.visitor

import com.android.build.api.instrumentation.ClassContext
import org.objectweb.asm.ClassVisitor

/**
 * Calls `ViewSwazzledHooks.OnLongClickListener._preOnLongClick(this, view)` first in `onLongClick`
 * of implementers of `View$OnLongClickListener`.
 */
class OnLongClickClassAdapter(
    api: Int,
    next: ClassVisitor,
    logger: (() -> String) -> Unit
) : MethodHookClassAdapter(api, next, logger, HOOKS) {

    companion object {
        /**
         * The descriptor must match exactly, so an onLongClick with any other signature gets no
         * hook.
         */
        private val HOOKS = listOf(
            MethodHook(
                "onLongClick",
                "(Landroid/view/View;)Z",
                "io/embrace/android/embracesdk/ViewSwazzledHooks\$OnLongClickListener",
                "_preOnLongClick",
                "android/view/View\$OnLongClickListener"
            )
        )

        /**
         * Compares dotted names, the form ClassData reports, unlike the slashed names in HOOKS.
         */
        fun accept(classContext: ClassContext): Boolean =
            classContext.currentClassData.interfaces.contains("android.view.View\$OnLongClickListener")
    }
}

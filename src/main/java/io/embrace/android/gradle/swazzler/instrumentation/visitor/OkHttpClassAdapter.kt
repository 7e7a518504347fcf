/*
 * Supplies the Builder hook list to MethodHookClassAdapter, which does all the bytecode work;
 * accept limits it to that one class by exact name.
 */
package io.embrace.android.gradle.swazzler.instrumentation.visitor

import com.android.build.api.instrumentation.ClassContext
import org.objectweb.asm.ClassVisitor

/**
 * In `okhttp3.OkHttpClient$Builder`, calls the SDK's `_preBuild(this)` first in `build()` and
 * `_constructorOnPostBody(this)` before each return of its constructors.
 */
class OkHttpClassAdapter(
    api: Int,
    next: ClassVisitor,
    logger: (() -> String) -> Unit
) : MethodHookClassAdapter(api, next, logger, HOOKS) {

    companion object {
        /**
         * Slashed internal name used as receiverType, so each hook gets the Builder as its first
         * argument; for build that is the only argument, so argsSize is 1.
         */
        private const val BUILDER = "okhttp3/OkHttpClient\$Builder"
        private const val HOOK_OWNER =
            "io/embrace/android/embracesdk/okhttp3/swazzle/callback/okhttp3/OkHttpClient\$Builder"
        /**
         * The constructor hook leaves the descriptor null so every constructor overload matches,
         * and passes only this, since overloads differ in parameters.
         */
        private val HOOKS = listOf(
            MethodHook("build", "()Lokhttp3/OkHttpClient;", HOOK_OWNER, "_preBuild", BUILDER),
            MethodHook(
                "<init>", null, HOOK_OWNER, "_constructorOnPostBody", BUILDER,
                passParameters = false, beforeReturn = true
            )
        )

        fun accept(classContext: ClassContext): Boolean =
            classContext.currentClassData.className == "okhttp3.OkHttpClient\$Builder"
    }
}

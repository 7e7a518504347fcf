package io.embrace.android.gradle.swazzler.instrumentation

import com.android.build.api.instrumentation.AsmClassVisitorFactory
import com.android.build.api.instrumentation.ClassContext
import com.android.build.api.instrumentation.ClassData
import io.embrace.android.gradle.swazzler.Logger
import org.objectweb.asm.ClassVisitor

/**
 * The factory AGP instantiates per variant to instrument classes with the swazzle hooks.
 */
abstract class SwazzleAsmClassVisitorFactory : AsmClassVisitorFactory<SwazzleParams> {

    override fun createClassVisitor(classContext: ClassContext, nextClassVisitor: ClassVisitor): ClassVisitor {
        val params = parameters.get()
        // Computed once per visitor from the parameters rather than from Logger's static state.
        val debug = !params.disabled.get() && params.logLevel.get() <= Logger.EmbraceLogLevel.DEBUG
        // Messages are lambdas, so none is built unless debug logging is on.
        return createClassVisitorImpl(classContext, nextClassVisitor, instrumentationContext, parameters) { msg ->
            if (debug) {
                logger.debug(msg())
            }
        }
    }

    /**
     * No class of a variant disabled for swazzling, nor one the swazzler class skip list names, is
     * instrumented.
     */
    override fun isInstrumentable(classData: ClassData): Boolean =
        !parameters.get().swazzlingDisabled.get() &&
            !parameters.get().config.get().shouldSkipSwazzlingClass(classData.className)

    private companion object {
        // One logger is shared by all factory instances.
        val logger = Logger.newLogger(SwazzleAsmClassVisitorFactory::class.java)
    }
}

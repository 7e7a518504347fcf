/*
 * Decides whether the ASM path applies, then drives AGP's instrumentation API for a variant
 * without compiling against either layout of it. Both public calls funnel into
 * callOnInstrumentation, which picks the receiver by AGP version and invokes the named method
 * reflectively, wrapping every failure in TransformClassesWithReflectionException.
 */
package io.embrace.android.gradle.swazzler.instrumentation

import com.android.build.api.instrumentation.FramesComputationMode
import com.android.build.api.instrumentation.InstrumentationScope
import com.android.build.api.variant.Variant
import io.embrace.android.gradle.swazzler.plugin.getUseAsmTransformApi
import io.embrace.android.gradle.swazzler.util.AgpVersion
import org.gradle.api.Project

/**
 * Reaches AGP's ASM instrumentation API across versions: from AGP 7.2 it lives on
 * `variant.instrumentation`, before that on the variant itself, so both calls go through reflection.
 */
object AsmCompatibilityHelper {

    /**
     * ASM is used unless `embrace.useAsmTransformApi=false`, and only where AGP has the API (4.2+).
     */
    fun shouldUseASM(project: Project): Boolean =
        project.getUseAsmTransformApi() && AgpVersion.isAtLeast(AgpVersion.AGP_4_2_0)

    fun setAsmFramesComputationMode(variant: Variant, mode: FramesComputationMode) {
        callOnInstrumentation(variant, "setAsmFramesComputationMode", mode)
    }

    fun transformClassesWith(
        variant: Variant,
        scope: InstrumentationScope,
        project: Project,
        paramsConfig: (SwazzleParams) -> Unit
    ) {
        project.logger.debug("Calling transformClassesWith for ${variant.name} with scope=$scope")
        // Registers SwazzleAsmClassVisitorFactory for the scope; paramsConfig is the callback AGP
        // runs to fill in SwazzleParams.
        callOnInstrumentation(variant, "transformClassesWith", SwazzleAsmClassVisitorFactory::class.java, scope, paramsConfig)
    }

    private fun callOnInstrumentation(variant: Variant, methodName: String, vararg args: Any) {
        try {
            val target: Any = if (AgpVersion.isAtLeast(AgpVersion.AGP_7_2_0)) {
                variant.javaClass.getMethod("getInstrumentation").invoke(variant)
            } else {
                variant
            }
            // Matches by name and argument count only, not by parameter types, so the first such
            // overload wins; first throws when none exists, which the catch below wraps.
            val method = target.javaClass.methods.first { it.name == methodName && it.parameterCount == args.size }
            method.invoke(target, *args)
        } catch (e: Exception) {
            throw TransformClassesWithReflectionException("Failed to call $methodName on variant ${variant.name}", e)
        }
    }
}

/*
 * Wires the ASM path into the Android Gradle plugin: one AsmVariantAction is registered for all
 * variants and receives the project, the scope and the lazily built SwazzlerConfiguration.
 */
package io.embrace.android.gradle.swazzler.instrumentation

import com.android.build.api.instrumentation.InstrumentationScope
import com.android.build.api.variant.AndroidComponentsExtension
import com.android.build.api.variant.Variant
import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzlerConfiguration
import io.embrace.android.gradle.swazzler.plugin.getInstrumentationScope
import org.gradle.api.Project

object AsmTasks {

    /**
     * Hands every variant to [AsmVariantAction], instrumenting the scope `embrace.instrumentationScope`
     * names (ALL when unset).
     */
    fun registerAsmTasks(project: Project, config: Lazy<SwazzlerConfiguration>) {
        val scope = project.getInstrumentationScope() ?: InstrumentationScope.ALL
        // The cast fixes the variant type to Variant so onVariants accepts AsmVariantAction;
        // selector().all() matches every variant.
        @Suppress("UNCHECKED_CAST")
        val androidComponents = project.extensions.getByType(AndroidComponentsExtension::class.java)
            as AndroidComponentsExtension<*, *, Variant>
        androidComponents.onVariants(androidComponents.selector().all(), AsmVariantAction(project, scope, config))
    }
}

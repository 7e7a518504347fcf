/*
 * Holds the values that AGP's instrumentation hands to the class visitor factory. Each is marked
 * as an input, so a change to any of them reruns instrumentation.
 */
package io.embrace.android.gradle.swazzler.instrumentation

import com.android.build.api.instrumentation.InstrumentationParameters
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzleFilter
import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzlerConfiguration
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input

interface SwazzleParams : InstrumentationParameters {
    @get:Input
    val logLevel: Property<Logger.EmbraceLogLevel>

    @get:Input
    val disabled: Property<Boolean>

    @get:Input
    val swazzleFilter: Property<SwazzleFilter>

    /**
     * A change in this number alone changes the inputs, so earlier instrumented output is not
     * reused.
     */
    @get:Input
    val invalidate: Property<Long>

    @get:Input
    val config: Property<SwazzlerConfiguration>

    /**
     * True when `disabledSwazzlingVariants` names this variant: its classes are left unchanged.
     */
    @get:Input
    val swazzlingDisabled: Property<Boolean>
}

package io.embrace.android.gradle.swazzler.util

import org.gradle.api.provider.Provider

object GradleUtils {
    /**
     * Combines two providers lazily. Where Gradle has no `zip`, the value is built with
     * flatMap/map; [defaultValue] gives the provider used when [a] has no value there.
     */
    @Suppress("UNCHECKED_CAST")
    fun <A : Any, B : Any, R : Any> zip(
        defaultValue: () -> Any,
        a: Provider<A>,
        b: Provider<B>,
        combine: (A, B) -> R?
    ): Provider<R> {
        return if (GradleCompatibilityHelper.isZipSupported()) {
            a.zip(b) { first, second -> combine(first, second) } as Provider<R>
        } else {
            (a.flatMap { first -> b.map { second -> combine(first, second) } } as Provider<R>)
                .orElse(defaultValue() as Provider<R>)
        }
    }
}

package io.embrace.android.gradle.swazzler.util

import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Provider

object GradleUtils {
    /**
     * Combines two providers lazily. Where Gradle has no `zip`, both are added to the list
     * property that [defaultValue] creates, and the list is mapped to the combined value.
     */
    @Suppress("UNCHECKED_CAST")
    fun <A : Any, B : Any, R : Any> zip(
        defaultValue: () -> ListProperty<Any>,
        a: Provider<A>,
        b: Provider<B>,
        combine: (A, B) -> R?
    ): Provider<R> {
        // Uses Provider.zip where available. The fallback reaches both values through a list
        // property instead.
        return if (GradleCompatibilityHelper.isZipSupported()) {
            a.zip(b) { first: A, second: B -> combine(first, second) } as Provider<R>
        } else {
            val values = defaultValue()
            values.add(a)
            values.add(b)
            // Indexes follow the order of the adds: 0 is a, 1 is b. A null from combine leaves the
            // mapped provider without a value.
            values.map { combine(it[0] as A, it[1] as B) } as Provider<R>
        }
    }
}

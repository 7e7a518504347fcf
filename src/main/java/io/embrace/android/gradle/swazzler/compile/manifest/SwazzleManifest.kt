/*
 * Holds the set of swazzle directives taken from a Config; buildManifest passes
 * Config.swazzleDirectives straight in, and the Swazzler filters that set per class.
 */
package io.embrace.android.gradle.swazzler.compile.manifest

import io.embrace.android.gradle.swazzler.config.Config
import io.embrace.android.gradle.swazzler.config.swazzle.SwazzleDirective

/**
 * The swazzle directives the Transform API path applies.
 */
class SwazzleManifest(val directives: Set<SwazzleDirective>) {

    companion object {
        @JvmStatic
        fun buildManifest(config: Config): SwazzleManifest = SwazzleManifest(config.swazzleDirectives)
    }
}

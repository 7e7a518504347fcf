/*
 * Reads per-variant settings from the plugin's extensions: the set of variants excluded from
 * swazzling, and the app id.
 */
package io.embrace.android.gradle.swazzler.util

import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtension
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import org.gradle.api.Project

object VariantUtils {
    /**
     * The variants the swazzler extension disables swazzling for, lower-cased.
     */
    @JvmStatic
    fun getDisabledVariants(project: Project, swazzlerExtension: SwazzlerExtension, logger: Logger<*>): Set<String> {
        // An unset property yields an empty set. Lower-casing means callers must compare
        // lower-cased names, e.g. "Release" and "release" both become "release"; duplicates
        // collapse in the set.
        val variants = swazzlerExtension.disabledSwazzlingVariants.getOrElse(emptyList())
            .map { it.lowercase() }
            .toSet()
        logger.debug("Project=${project.name} disables swazzling for variants=$variants")
        return variants
    }

    /**
     * The app id the embrace extension sets, or null.
     */
    @JvmStatic
    fun getAppIdForVariant(embraceExtension: EmbraceExtension, variant: ApplicationVariant): String? =
        embraceExtension.appId.orNull
}

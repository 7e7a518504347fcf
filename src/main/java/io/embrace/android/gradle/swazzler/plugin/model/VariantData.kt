/*
 * Holds a copy of five values from an Android ApplicationVariant, two of them read from its build
 * type, built by from().
 */
package io.embrace.android.gradle.swazzler.plugin.model

import com.android.build.gradle.api.ApplicationVariant

data class VariantData(
    val name: String,
    val flavorName: String,
    val buildTypeName: String,
    val isBuildTypeDebuggable: Boolean,
    val dirName: String
) {
    companion object {
        /**
         * Lets Java callers write VariantData.from(variant) without going through Companion.
         */
        @JvmStatic
        fun from(variant: ApplicationVariant) =
            VariantData(
                name = variant.name,
                flavorName = variant.flavorName,
                buildTypeName = variant.buildType.name,
                isBuildTypeDebuggable = variant.buildType.isDebuggable,
                dirName = variant.dirName
            )
    }
}

/*
 * Runs Gradle property and provider calls only when the running Gradle version, checked through
 * GradleVersion, meets each call's minimum version, and skips the call otherwise. Callers can use
 * these methods on any Gradle version without checking it themselves. The two Boolean queries let
 * callers choose a code path based on that same version check.
 */
package io.embrace.android.gradle.swazzler.util

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.util.GradleVersion.Companion.isAtLeast
import io.embrace.android.gradle.swazzler.util.GradleVersion.Companion.isBelow
import io.embrace.android.gradle.swazzler.util.GradleVersion.GRADLE_5_6
import io.embrace.android.gradle.swazzler.util.GradleVersion.GRADLE_6_1
import io.embrace.android.gradle.swazzler.util.GradleVersion.GRADLE_6_5
import io.embrace.android.gradle.swazzler.util.GradleVersion.GRADLE_6_6
import io.embrace.android.gradle.swazzler.util.GradleVersion.GRADLE_7_0
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.MapProperty
import org.gradle.api.provider.Property
import org.gradle.api.provider.Provider

object GradleCompatibilityHelper {

    private val logger = Logger.newLogger(GradleCompatibilityHelper::class.java)

    /**
     * forUseAtConfigurationTime is deprecated in Gradle 7.0
     * @param provider the provider that is planned to be used
     */
    fun <T> forUseAtConfigurationTime(provider: Provider<T>) {
        // The checks run in ascending version order, so each later branch only sees versions at or
        // above the previous bound. For example, 6.8 is not below 6.1 or 6.5 but is below 7.0, so
        // it reaches the forUseAtConfigurationTime call.
        if (isBelow(GRADLE_6_1)) {
            logger.debug("Gradle version is below 6.1, BuildService is not supported so will not call forUseAtConfigurationTime.")
        } else if (isBelow(GRADLE_6_5)) {
            logger.debug("Gradle version is between 6.1 and 6.5, BuildService is supported but forUseAtConfigurationTime does not exist on gradle's api.")
        } else if (isBelow(GRADLE_7_0)) {
            logger.debug("Gradle version is between 6.5 and 7.0, we are forced to use provider.forUseAtConfigurationTime.")
            provider.forUseAtConfigurationTime()
        } else {
            logger.debug("Gradle version is at least 7.0, even though provider.forUseAtConfigurationTime exists, it is deprecated and there is no need to call it.")
        }
    }

    fun isBuildServiceSupported(): Boolean {
        return isAtLeast(GRADLE_6_1)
    }

    /**
     * Below 6.1 this does nothing, so on those versions the property's value is not finalized when
     * it is read.
     */
    fun <T> finalizeValueOnRead(property: Property<T>) {
        if (isAtLeast(GRADLE_6_1)) {
            property.finalizeValueOnRead()
        }
    }

    /**
     * Below 5.6 this does nothing, so the property stays open to later changes on those versions.
     */
    fun <T> disallowChanges(property: Property<T>) {
        if (isAtLeast(GRADLE_5_6)) {
            property.disallowChanges()
        }
    }

    fun <T> finalizeValueOnRead(property: ListProperty<T>) {
        if (isAtLeast(GRADLE_6_1)) {
            property.finalizeValueOnRead()
        }
    }

    fun <K, V> finalizeValueOnRead(property: MapProperty<K, V>) {
        if (isAtLeast(GRADLE_6_1)) {
            property.finalizeValueOnRead()
        }
    }

    fun <T> disallowChanges(property: ListProperty<T>) {
        if (isAtLeast(GRADLE_5_6)) {
            property.disallowChanges()
        }
    }

    /**
     * True for Gradle 6.6 and later; for example, 6.5 gives false.
     */
    fun isZipSupported(): Boolean {
        return isAtLeast(GRADLE_6_6)
    }
}

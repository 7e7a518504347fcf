package io.embrace.android.gradle.swazzler

import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzleFilter
import org.gradle.api.logging.Logging

/**
 * Plugin logger. Writes through Gradle's logging, prefixed with the class name, and drops messages
 * below the level that `embrace.logLevel` sets.
 */
class Logger<out T>(clazz: Class<out T>) {

    private val gradleLogger = Logging.getLogger(clazz)
    /**
     * For a class named Swazzler the prefix is "[Embrace] Swazzler: ".
     */
    private val tag = "[Embrace] ${clazz.simpleName}: "

    /**
     * Ordered from the finest to the coarsest level, so `<= DEBUG` means debug or finer.
     */
    enum class EmbraceLogLevel { DEBUG, INFO, WARN, ERROR }

    fun debug(msg: String) = debug(msg, null)
    fun debug(msg: String, throwable: Throwable?) = log(EmbraceLogLevel.DEBUG, msg, throwable)
    fun info(msg: String) = info(msg, null)
    fun info(msg: String, throwable: Throwable?) = log(EmbraceLogLevel.INFO, msg, throwable)
    fun warn(msg: String) = warn(msg, null)
    fun warn(msg: String, throwable: Throwable?) = log(EmbraceLogLevel.WARN, msg, throwable)
    fun error(msg: String) = error(msg, null)
    fun error(msg: String, throwable: Throwable?) = log(EmbraceLogLevel.ERROR, msg, throwable)

    private fun log(msgLevel: EmbraceLogLevel, msg: String, throwable: Throwable?) {
        // The check runs before any Gradle call, so "off" drops every message. Levels compare by
        // declaration order: at the default WARN, DEBUG and INFO are dropped.
        if (disabled || msgLevel < level) {
            return
        }
        // Messages at or above the chosen level are written at lifecycle or above, so they show
        // in a build's normal output.
        when (msgLevel) {
            EmbraceLogLevel.ERROR -> gradleLogger.error(tag + msg, throwable)
            EmbraceLogLevel.WARN -> gradleLogger.warn(tag + msg, throwable)
            else -> gradleLogger.lifecycle(tag + msg, throwable)
        }
    }

    companion object {
        /**
         * Companion state is shared by every Logger in the build process, so one
         * setEmbraceLogLevel call applies to all of them.
         */
        @JvmStatic
        var level: EmbraceLogLevel = EmbraceLogLevel.WARN

        @JvmStatic
        var disabled: Boolean = false

        @JvmStatic
        var swazzleFilter: SwazzleFilter = SwazzleFilter(emptyList(), SwazzleFilter.Kind.CLASS)

        /**
         * An input of the ASM instrumentation (SwazzleParams.invalidate). It stays 0: nothing
         * changes it.
         */
        @JvmStatic
        var invalidate: Long = 0L

        @JvmStatic
        fun <T> newLogger(clazz: Class<T>): Logger<T> = Logger(clazz)

        /**
         * Sets the level from the `embrace.logLevel` value (debug, info, warn, error, or off);
         * an unknown or missing value keeps the default.
         */
        @JvmStatic
        fun setEmbraceLogLevel(logLevel: String?) {
            val value = logLevel?.trim()?.uppercase()
            // A null value leaves logging enabled.
            disabled = value == "OFF"
            // Names match after trimming and uppercasing, so " Info " gives INFO. "OFF" is not a
            // level name, so off also resets the level to WARN.
            level = EmbraceLogLevel.values().firstOrNull { it.name == value } ?: EmbraceLogLevel.WARN
        }
    }
}

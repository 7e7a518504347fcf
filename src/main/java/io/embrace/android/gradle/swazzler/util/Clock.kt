/*
 * Supplies wall-clock milliseconds through an interface; SystemClock reads the system clock.
 */
package io.embrace.android.gradle.swazzler.util

interface Clock {
    /**
     * Milliseconds since the epoch.
     */
    fun now(): Long
}

class SystemClock : Clock {
    override fun now(): Long = System.currentTimeMillis()
}

package io.embrace.android.gradle.swazzler.constant

import java.io.File

/**
 * With `embrace.testingCheckpoints=true`, records what the plugin did, one line per checkpoint
 * ("<kind> <name>"), in build/embrace-test-checkpoints.txt under the root project. Otherwise
 * every call does nothing.
 */
object TestCheckpoints {
    private const val FILE_NAME = "embrace-test-checkpoints.txt"

    private var file: File? = null

    @JvmStatic
    fun init(enabled: Boolean, rootDir: File) {
        // Calls made before init, or after init with enabled=false, write nothing.
        file = if (enabled) File(rootDir, "build/$FILE_NAME") else null
    }

    @JvmStatic
    fun started() = write("started", "plugin")

    @JvmStatic
    fun finished() = write("finished", "plugin")

    @JvmStatic
    fun exception(throwable: Throwable) = write("exception", throwable.javaClass.name)

    @JvmStatic
    fun registered(name: String) = write("registered", name)

    @JvmStatic
    fun configured(name: String) = write("configured", name)

    @JvmStatic
    fun executed(name: String) = write("executed", name)

    /**
     * Synchronized so lines from parallel tasks in this process don't interleave.
     */
    @Synchronized
    private fun write(kind: String, name: String) {
        val target = file ?: return
        // Creates build/ when the root project has not made it yet.
        target.parentFile.mkdirs()
        // Appends, so lines from earlier runs stay until the file is removed.
        target.appendText("$kind $name\n")
    }
}

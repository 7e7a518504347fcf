package io.embrace.android.gradle.swazzler.util

import java.io.File

/**
 * Example: normalizeFileName("a/b c.so") gives "a_b_c.so".
 */
object FileUtils {
    private const val CLASS_FILE_EXTENSION = ".class"

    /**
     * The file at [path], or null when there is none.
     */
    @JvmStatic
    fun getFileAtPath(path: String): File? = File(path).takeIf { it.exists() }

    /**
     * The match is case-sensitive, so "Foo.CLASS" is not a class file.
     */
    @JvmStatic
    fun isClassFile(name: String): Boolean = name.endsWith(CLASS_FILE_EXTENSION)

    /**
     * A name that is safe as one file name: path separators and other characters that are not
     * letters, digits, '.', '-' or '_' become '_'.
     */
    @JvmStatic
    fun normalizeFileName(name: String): String = name.replace(Regex("[^A-Za-z0-9._-]"), "_")

    /**
     * Deletes [dir] with everything in it; a missing folder is left alone.
     */
    @JvmStatic
    fun removeDirectory(dir: File) {
        if (dir.exists()) {
            dir.deleteRecursively()
        }
    }
}

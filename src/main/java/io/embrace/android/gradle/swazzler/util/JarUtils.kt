package io.embrace.android.gradle.swazzler.util

import com.android.build.api.transform.JarInput
import io.embrace.android.gradle.swazzler.plugin.transform.JarInfo
import java.io.File
import java.io.IOException
import java.util.jar.JarEntry
import java.util.jar.JarFile
import java.util.jar.JarOutputStream

/**
 * Jar helpers of the transform. With encoded file names, every path segment extracted from a jar
 * is written as "~" followed by its characters, those outside [a-z0-9.$-] escaped as "_" and four
 * hex digits (so names differing only by case don't clash on case-insensitive file systems);
 * creating a jar decodes such segments back.
 */
object JarUtils {

    private const val ENCODED_PREFIX = "~"
    /**
     * Matches only lower-case hex, which is what encode writes with %04x.
     */
    private val escape = Regex("_([0-9a-f]{4})")

    @JvmStatic
    @Suppress("DEPRECATION")
    fun getJarInfo(jarInput: JarInput): JarInfo = JarInfo(jarInput.name)

    /** Extracts all files of [jarFile] under [destDir]. */
    @JvmStatic
    @Throws(IOException::class)
    fun extractJarFileToDirectory(jarFile: File, destDir: File, encodeFileNames: Boolean) {
        JarFile(jarFile).use { jar ->
            jar.entries().asSequence().filter { !it.isDirectory }.forEach { entry ->
                val segments = entry.name.split('/').filter { it.isNotEmpty() }
                // Empty segments from leading, trailing or doubled slashes are dropped before the
                // path is joined.
                val dest = File(destDir, segments.joinToString(File.separator) { if (encodeFileNames) encode(it) else it })
                // Parent folders are made per file because directory entries are skipped.
                dest.parentFile.mkdirs()
                jar.getInputStream(entry).use { input -> dest.outputStream().use { input.copyTo(it) } }
            }
        }
    }

    /** Creates [jarFile] holding every file under [srcDir], at its relative path. */
    @JvmStatic
    @Throws(IOException::class)
    fun createJarFileFromDirectory(jarFile: File, srcDir: File, encodeFileNames: Boolean) {
        // Two files that decode to the same name would make a duplicate entry, which
        // JarOutputStream rejects. Only the first in path order is written.
        val written = HashSet<String>()
        JarOutputStream(jarFile.outputStream()).use { out ->
            srcDir.walkTopDown().filter { it.isFile }.sortedBy { it.path }.forEach { file ->
                val name = file.relativeTo(srcDir).invariantSeparatorsPath.split('/')
                    .joinToString("/") { if (encodeFileNames) decode(it) else it }
                if (written.add(name)) {
                    out.putNextEntry(JarEntry(name))
                    file.inputStream().use { it.copyTo(out) }
                    out.closeEntry()
                }
            }
        }
    }

    private fun encode(name: String): String = ENCODED_PREFIX + name.map {
        // Example: "Foo.class" encodes to "~_0046oo.class", since 'F' is 0x46. '_' itself is
        // escaped as _005f, so decoding cannot misread a literal underscore.
        if (it in 'a'..'z' || it in '0'..'9' || it in ".$-") it.toString() else "_%04x".format(it.code)
    }.joinToString("")

    private fun decode(name: String): String = if (name.startsWith(ENCODED_PREFIX)) {
        // A segment without the "~" prefix is kept as it is, so jars built from unencoded folders
        // still work.
        escape.replace(name.substring(ENCODED_PREFIX.length)) { it.groupValues[1].toInt(16).toChar().toString() }
    } else {
        name
    }
}

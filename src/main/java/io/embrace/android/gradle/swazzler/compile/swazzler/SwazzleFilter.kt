package io.embrace.android.gradle.swazzler.compile.swazzler

import java.io.Serializable

/**
 * Skip list for classes or jars. Entries and names are compared in one form: for [Kind.CLASS]
 * '/' becomes '.' and a ".class" ending is dropped, for [Kind.JAR] a ".jar" ending is dropped.
 * A class is skipped when an entry names it, its package or an outer class; a jar when its name
 * contains an entry (jar names carry versions).
 */
class SwazzleFilter(skipList: List<String>, private val kind: Kind) : Serializable {

    enum class Kind(val extension: String) { CLASS(".class"), JAR(".jar") }

    /**
     * Entries are normalized once, so each shouldSkip call normalizes only the name.
     */
    private val entries: List<String> = skipList.map { normalize(it) }

    fun shouldSkip(name: String): Boolean {
        val normalized = normalize(name)
        return entries.any {
            when (kind) {
                // The entry "com.foo" skips "com/foo/Bar.class" and "com.foo$Inner", but not
                // "com.foobar.X".
                Kind.CLASS -> normalized == it || normalized.startsWith("$it.") || normalized.startsWith("$it$")
                // A substring match: the entry "okhttp" skips "okhttp-4.9.0.jar".
                Kind.JAR -> normalized.contains(it)
            }
        }
    }

    private fun normalize(name: String): String {
        val plain = if (kind == Kind.CLASS) name.replace('/', '.') else name
        return plain.removeSuffix(kind.extension)
    }
}

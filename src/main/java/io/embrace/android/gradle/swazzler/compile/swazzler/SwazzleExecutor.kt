package io.embrace.android.gradle.swazzler.compile.swazzler

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.SwazzlerException
import io.embrace.android.gradle.swazzler.config.swazzle.SwazzleDirective
import io.embrace.android.gradle.swazzler.plugin.rules.SmartSwazzlingManager
import java.io.File
import javassist.ClassPool
import javassist.CtClass

/**
 * Swazzles single class files with the [Swazzler] and writes the changed ones under a folder.
 */
class SwazzleExecutor(
    private val classPool: ClassPool,
    private val swazzler: Swazzler,
    private val configuration: SwazzlerConfiguration,
    private val smartSwazzlingManager: SmartSwazzlingManager
) {
    private val logger = Logger.newLogger(SwazzleExecutor::class.java)

    /**
     * Swazzles the class [file]. When it changes, the new class is written under [destDir] at the
     * path of its package and true is returned; otherwise nothing is written. When [jar] is given,
     * the outcome is recorded for the smart swazzling rules.
     */
    @JvmOverloads
    fun swazzleFile(file: File, destDir: File, jar: String? = null): Boolean {
        var ctClass: CtClass? = null
        try {
            // `use` closes the file stream once javassist has read the class into the pool.
            ctClass = file.inputStream().use { classPool.makeClass(it) }
            // Directives whose instrumentation flag is off are dropped before any matching.
            val swazzled = swazzler.swazzle(ctClass, ::isEnabled)
            if (swazzled) {
                // The file lands at the package path under destDir, so class a.b.C goes to
                // destDir/a/b/C.class.
                ctClass.writeFile(destDir.path)
                logger.debug("Wrote swazzled class ${ctClass.name} under $destDir")
            }
            // Both outcomes are recorded, and only after any write has succeeded.
            jar?.let { smartSwazzlingManager.onClassProcessed(it, file.name, swazzled) }
            return swazzled
        } catch (e: Exception) {
            // Failures from reading, swazzling, writing or recording all surface as one
            // SwazzlerException naming the file.
            throw SwazzlerException("Could not swazzle class file $file", e)
        } finally {
            // Runs on failure too. Detaching drops the class from the pool so processed classes
            // don't pile up there. ctClass stays null when makeClass itself failed.
            ctClass?.detach()
        }
    }

    /** A directive applies only when the configuration's flag for its target is on, as on the ASM path. */
    private fun isEnabled(directive: SwazzleDirective): Boolean = when (directive.targetName) {
        "android.view.View\$OnClickListener" -> configuration.shouldInstrumentOnClick()
        "android.view.View\$OnLongClickListener" -> configuration.shouldInstrumentOnLongClick()
        "android.webkit.WebViewClient" -> configuration.shouldInstrumentWebview()
        "okhttp3.OkHttpClient\$Builder" -> configuration.shouldInstrumentOkHttp()
        "com.android.volley.NetworkDispatcher" -> configuration.shouldInstrumentVolley()
        else -> true
    }
}

/*
 * Resolves, per variant, which folder holds a Unity export's symbols. A named archive takes
 * precedence and is unpacked into a folder of that variant; otherwise an existing symbols folder
 * is used, and null means neither was found. Both lookups try the root project folder first, then
 * its parent.
 */
package io.embrace.android.gradle.swazzler.util

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.config.unity.UnityConfig
import io.embrace.android.gradle.swazzler.config.unity.UnitySymbolsDir
import io.embrace.android.gradle.swazzler.plugin.model.VariantData
import java.io.File
import java.util.zip.ZipFile
import org.gradle.api.Project

private const val UNITY_LIBRARY_SYMBOLS_PATH = "unityLibrary/symbols"
private const val EXTRACTED_SYMBOLS_PATH = "intermediates/embrace/unity"

/**
 * Finds the native symbols of a Unity export: the archive that embrace-config.json's
 * `unity.symbols_archive_name` names (extracted under the build folder), else the
 * `unityLibrary/symbols` folder of the export. The symbols are laid out as `<abi>/<name>.so`.
 */
object UnitySymbolFilesManager {
    private val logger = Logger.newLogger(UnitySymbolFilesManager::class.java)

    fun getSymbolsDir(project: Project, variantData: VariantData, unityConfig: UnityConfig?): UnitySymbolsDir? {
        // listOfNotNull drops the parent when the root folder has none, as at the file-system
        // root.
        val roots = listOfNotNull(project.rootDir, project.rootDir.parentFile)
        val archiveName = unityConfig?.symbolsArchiveName
        // A null or blank archive name skips straight to the folder lookup.
        if (!archiveName.isNullOrBlank()) {
            val archive = roots.map { File(it, archiveName) }.firstOrNull { it.isFile }
            if (archive != null) {
                // Each variant gets its own folder under build/intermediates/embrace/unity, named
                // by its dirName, so extractions for two variants do not overwrite each other.
                val dir = File(project.buildDir, "$EXTRACTED_SYMBOLS_PATH/${variantData.dirName}")
                extract(archive, dir)
                return UnitySymbolsDir(dir, true)
            }
            // A named archive that is missing is only logged; the folder lookup below still runs.
            logger.warn("Unity symbols archive $archiveName not found in $roots")
        }
        // The root's unityLibrary/symbols wins over the parent's when both exist.
        val symbolsDir = roots.map { File(it, UNITY_LIBRARY_SYMBOLS_PATH) }.firstOrNull { it.isDirectory }
        logger.debug("Unity symbols folder for variant=${variantData.name}: $symbolsDir")
        return symbolsDir?.let { UnitySymbolsDir(it, true) }
    }

    private fun extract(archive: File, dir: File) {
        // Clearing first means files left from an earlier extraction do not mix with the new
        // archive's.
        FileUtils.removeDirectory(dir)
        ZipFile(archive).use { zip ->
            zip.entries().asSequence().filter { !it.isDirectory }.forEach { entry ->
                val target = File(dir, entry.name)
                // Zip entry names are used as relative paths under dir, so nested abi folders are
                // created here.
                target.parentFile.mkdirs()
                zip.getInputStream(entry).use { input -> target.outputStream().use { input.copyTo(it) } }
            }
        }
    }
}

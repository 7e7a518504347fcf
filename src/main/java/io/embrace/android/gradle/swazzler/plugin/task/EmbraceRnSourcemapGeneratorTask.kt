/*
 * Uploads a React Native bundle together with its source map to the source map endpoint. onInit
 * sets the upload URL from the configured base URL. After the base run, onRun finds the bundle and
 * map and stops with a warning if either is missing. Otherwise it copies both into the variant's
 * output folder and sends the copies as two text parts of one multipart form.
 */
package io.embrace.android.gradle.swazzler.plugin.task

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.config.baseUrl
import io.embrace.android.gradle.swazzler.constant.HttpConstants
import io.embrace.android.gradle.swazzler.network.EmbraceEndpoint
import java.io.File
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * Copies the React Native JS bundle and its source map to build/outputs/embrace and uploads both
 * (form parts `bundle` and `sourcemap`).
 */
open class EmbraceRnSourcemapGeneratorTask : GradleUploadTask() {

    private val logger = Logger.newLogger(EmbraceRnSourcemapGeneratorTask::class.java)

    private val pathFinder = RnSourcemapPathFinder()

    override fun onInit() {
        urlSymbolUpload = configurationProperty.get().baseUrl + EmbraceEndpoint.SOURCE_MAP.url
        logger.debug("urlSymbolUpload=$urlSymbolUpload")
    }

    override fun onRun() {
        super.onRun()
        val variantData = variantInfo.get()
        val bundleFile = pathFinder.getBundleFile(project, variantData)
        // isFile is also false for a directory. A missing bundle only ends the task; the build
        // does not fail.
        if (!bundleFile.isFile) {
            logger.warn("React Native bundle not found at ${bundleFile.path}. Skipping source map upload.")
            return
        }
        // The map of the React Native build (named by the react property, or the default name);
        // the fixed-name map otherwise.
        val sourceMapFile = pathFinder.getSourceMapFileReactNative(project, variantData)
            ?: pathFinder.getSourceMapFile(project)
        // Neither lookup found a map, so the task ends here with a warning and nothing is
        // uploaded.
        if (sourceMapFile == null) {
            logger.warn(
                "React Native source map not found in ${project.buildDir}/generated/sourcemaps. " +
                    "Skipping source map upload."
            )
            return
        }

        // Copies replace any earlier files of the same name, so a rerun overwrites stale output.
        // The copies, not the originals, are what gets uploaded.
        val outputDir = File(pathFinder.getBundleFilesPath(project, variantData))
        val bundleCopy = bundleFile.copyTo(File(outputDir, bundleFile.name), overwrite = true)
        val sourceMapCopy = sourceMapFile.copyTo(File(outputDir, sourceMapFile.name), overwrite = true)
        logger.info("Copied React Native bundle and source map to ${outputDir.path}")

        val form = newUploadForm()
            .addFormDataPart(KEY_BUNDLE, bundleCopy.name, bundleCopy.asRequestBody(HttpConstants.MEDIA_TYPE_TEXT_PLAIN))
            .addFormDataPart(KEY_SOURCE_MAP, sourceMapCopy.name, sourceMapCopy.asRequestBody(HttpConstants.MEDIA_TYPE_TEXT_PLAIN))
        uploadForm(form, "React Native source map")
    }

    private companion object {
        const val KEY_BUNDLE = "bundle"
        const val KEY_SOURCE_MAP = "sourcemap"
    }
}

package io.embrace.android.gradle.swazzler.plugin.task

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.config.baseUrl
import io.embrace.android.gradle.swazzler.constant.HttpConstants
import io.embrace.android.gradle.swazzler.network.EmbraceEndpoint
import java.io.File
import java.io.IOException
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.ResponseBody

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
        if (!bundleFile.isFile) {
            logger.warn("React Native bundle not found at ${bundleFile.path}. Skipping source map upload.")
            return
        }
        // The react property names the map of the React Native build; the fixed-name map otherwise.
        val sourceMapFile = (if (project.hasProperty(REACT_PROPERTY)) {
            pathFinder.getSourceMapFileReactNative(project, variantData)
        } else {
            null
        }) ?: pathFinder.getSourceMapFile(project)
        if (sourceMapFile == null) {
            logger.warn(
                "React Native source map not found in ${project.buildDir}/generated/sourcemaps. " +
                    "Skipping source map upload."
            )
            return
        }

        val outputDir = File(pathFinder.getBundleFilesPath(project, variantData))
        val bundleCopy = bundleFile.copyTo(File(outputDir, bundleFile.name), overwrite = true)
        val sourceMapCopy = sourceMapFile.copyTo(File(outputDir, sourceMapFile.name), overwrite = true)
        logger.info("Copied React Native bundle and source map to ${outputDir.path}")

        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart(KEY_APP_ID, appId)
            .addFormDataPart(KEY_API_TOKEN, apiToken)
            .addFormDataPart(KEY_BUILD_ID, buildId.get())
            .addFormDataPart(KEY_BUNDLE, bundleCopy.name, bundleCopy.asRequestBody(HttpConstants.MEDIA_TYPE_TEXT_PLAIN))
            .addFormDataPart(KEY_SOURCE_MAP, sourceMapCopy.name, sourceMapCopy.asRequestBody(HttpConstants.MEDIA_TYPE_TEXT_PLAIN))
            .build()
        try {
            executeUpload(urlSymbolUpload, body, object : UploadResponse {
                override fun onResponse(body: ResponseBody?) {
                    logger.info("React Native source map was successfully uploaded {variant=${variantData.name}}")
                }

                override fun onError(error: String, status: Int) {
                    logger.warn(
                        "Failed to upload React Native source map {variant=${variantData.name}}. " +
                            "status=$status error=$error"
                    )
                }
            })
        } catch (e: IOException) {
            throw TaskException("Failed uploading React Native source map.", e)
        }
    }

    private companion object {
        const val REACT_PROPERTY = "react"
        const val KEY_BUNDLE = "bundle"
        const val KEY_SOURCE_MAP = "sourcemap"
    }
}

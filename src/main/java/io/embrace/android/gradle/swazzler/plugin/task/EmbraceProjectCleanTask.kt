package io.embrace.android.gradle.swazzler.plugin.task

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.transform.SwazzleTransform
import io.embrace.android.gradle.swazzler.util.FileUtils
import java.io.File

/**
 * Deletes the swazzle transform's outputs for the task's variant, so the next build swazzles all
 * inputs again.
 */
abstract class EmbraceProjectCleanTask : GradleTask() {

    private val logger = Logger.newLogger(EmbraceProjectCleanTask::class.java)

    override fun onRun() {
        // For dirName "debug", this is <buildDir>/intermediates/transforms/<NAME>/debug, with NAME
        // taken from SwazzleTransform.
        val outputDir = File(project.buildDir, "intermediates/transforms/${SwazzleTransform.NAME}/${variantInfo.get().dirName}")
        logger.info("Deleting swazzle outputs at $outputDir")
        FileUtils.removeDirectory(outputDir)
    }
}

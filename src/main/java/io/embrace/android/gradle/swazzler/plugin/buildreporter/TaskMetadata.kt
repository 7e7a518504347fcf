package io.embrace.android.gradle.swazzler.plugin.buildreporter

/**
 * One finished Embrace task: its name, the variant it ran for, its times (epoch millis) and result.
 */
data class TaskMetadata(
    val name: String,
    val variant: String,
    val startTime: Long,
    val endTime: Long,
    val result: TaskMetadataResult
)

package io.embrace.android.gradle.swazzler.config.unity

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * The `unity` object of embrace-config.json.
 */
data class UnityConfig(
    @SerializedName("symbols_archive_name")
    val symbolsArchiveName: String? = null
) : Serializable

package io.embrace.android.gradle.swazzler.network

/**
 * Upload endpoints, appended to the base URL: /v2/store/mapping, /v2/store/ndk, /v2/store/sourcemap.
 */
enum class EmbraceEndpoint(val url: String) {
    PROGUARD("/v2/store/mapping"),
    NDK("/v2/store/ndk"),
    SOURCE_MAP("/v2/store/sourcemap"),
    /**
     * Build data endpoints take JSON posted by BuildDataSender.
     */
    BUILD_DATA_STATIC("/v2/build/static"),
    BUILD_DATA_DYNAMIC("/v2/build/dynamic")
}

package io.embrace.android.gradle.swazzler.di

import io.embrace.android.gradle.swazzler.config.Config
import okhttp3.OkHttpClient

/**
 * Interface used to define and provide service access across module boundaries without assumptions of where the DI
 * container is built for gradle isolation.
 */
interface DependencyInjectionProvider {
    /**
     * Releases what the provider holds. It should not be used after this call.
     */
    fun tearDown()
    /**
     * Implementations are expected to hand out a shared client instead of building one per call.
     */
    fun getOkHttpClient(): OkHttpClient
    fun getConfig(): Config
}

package io.embrace.android.gradle.swazzler.di

import java.io.Serializable

/**
 * A parameter handed to [DependencyInjectionProvider] implementations; kept serializable so it
 * can be a build service parameter.
 */
interface DependencyInjectionParams : Serializable

/**
 * The symbol server's host, from `embrace.baseUrl`; null for the default.
 */
data class ConfigParams(val symbolStoreHostUrl: String?) : DependencyInjectionParams

/*
 * Holds lazily built, process-wide singletons for network access: a plain OkHttp client, a copy of
 * it with a 3-second call timeout, two network services on that copy, a Gson instance and a build
 * data sender. Each value is built once, on first read, and then reused. The configuration field
 * must be assigned before either network service or the build data sender is first read.
 */
package io.embrace.android.gradle.swazzler.di

import com.google.gson.Gson
import io.embrace.android.gradle.swazzler.config.Config
import io.embrace.android.gradle.swazzler.config.baseUrl
import io.embrace.android.gradle.swazzler.network.NetworkService
import io.embrace.android.gradle.swazzler.network.OkHttpNetworkService
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildDataSender
import io.embrace.android.gradle.swazzler.util.SystemWrapper
import java.time.Duration
import kotlin.jvm.JvmField
import okhttp3.OkHttpClient

/**
 * Dependency factory to be used across project modules.
 */
@Deprecated("This has been replaced by DependencyInjectionProvider. " +
    "Remove when all these instances are injected by that new provider")
object DependenciesFactory {
    val networkService: NetworkService by lazy {
        initializeNetworkService(configuration)
    }

    val networkServiceLogMuted: NetworkService by lazy {
        initializeNetworkService(configuration, true)
    }

    val buildDataSender: BuildDataSender by lazy {
        initializeBuildDataSender()
    }

    @JvmField
    val systemWrapper: SystemWrapper = SystemWrapper()

    /**
     * Reading it before assignment throws UninitializedPropertyAccessException, which both network
     * service initializers would hit.
     */
    lateinit var configuration: Config

    private val okHttpDefaultClient: OkHttpClient by lazy {
        initializeOkHttpClient()
    }
    private val okHttpClientQuickResponsive: OkHttpClient by lazy {
        initializeOkHttpClientQuickResponsive()
    }

    private val gson: Gson by lazy { initializeGson() }

    internal fun initializeNetworkService(
        config: Config,
        muteLogs: Boolean = false,
    ): OkHttpNetworkService {
        // Both services use the quick-responsive client; only the logging flag differs between
        // them.
        return OkHttpNetworkService(
            okHttpClient = okHttpClientQuickResponsive,
            baseUrl = config.baseUrl,
            noLogging = muteLogs
        )
    }

    internal fun initializeOkHttpClient(): OkHttpClient {
        return OkHttpClient()
    }

    internal fun initializeOkHttpClientQuickResponsive(): OkHttpClient {
        // newBuilder shares the default client's connection pool and dispatcher, so this client
        // adds only the 3000 ms whole-call timeout.
        return okHttpDefaultClient
            .newBuilder()
            .callTimeout(Duration.ofMillis(3000L))
            .build()
    }

    internal fun initializeGson(): Gson {
        return Gson()
    }

    internal fun initializeBuildDataSender(): BuildDataSender {
        // Reading networkServiceLogMuted here also requires configuration to be set.
        return BuildDataSender(networkServiceLogMuted, gson)
    }
}

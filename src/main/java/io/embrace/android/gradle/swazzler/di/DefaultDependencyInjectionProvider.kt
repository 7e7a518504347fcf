/*
 * Supplies an OkHttp client and a Config to the plugin, each built lazily on first request.
 * Constructor params are indexed by class name, and initializeConfig reads the ConfigParams entry,
 * if present, to override the symbol store host. buildDependencyInjectionProvider wraps a provider
 * in a Gradle Provider. Where build services exist it registers one shared service per build;
 * otherwise it builds a DefaultDependencyInjectionProvider at once and tears it down when the
 * build finishes.
 */
package io.embrace.android.gradle.swazzler.di

import com.google.common.annotations.VisibleForTesting

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.config.Config
import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import org.gradle.api.Project
import org.gradle.api.provider.Provider

private const val NETWORK_WRITE_TIMEOUT_SECONDS = 60L

open class DefaultDependencyInjectionProvider @JvmOverloads constructor (
    vararg params: DependencyInjectionParams
): DependencyInjectionProvider {

    private val logger = Logger.newLogger(DefaultDependencyInjectionProvider::class.java)

    /**
     * Both lazies are declared above _paramsMap, but being lazy they read it only on first access,
     * after the constructor has set it.
     */
    private val _okhttpClient by lazy {
        initializeOkHttpClient()
    }

    private val _config by lazy {
        initializeConfig()
    }

    private val _paramsMap: Map<String, DependencyInjectionParams> = initializeParameters(*params)

    /**
     * Subclasses may override this to supply another client; the default times out writes after 60
     * seconds.
     */
    @VisibleForTesting
    protected open fun initializeOkHttpClient(): OkHttpClient {
        return OkHttpClient()
            .newBuilder()
            .writeTimeout(NETWORK_WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .build()
    }

    @VisibleForTesting
    protected fun initializeConfig(): Config {
        logger.debug("Initializing Config")
        // Matches only a param whose runtime class is exactly ConfigParams, since keys are the
        // concrete class string.
        val configParam = _paramsMap[ConfigParams::class.toString()]

        return if(configParam == null) {
            Config()
        } else {
            logger.debug("Replacing host with:" + configParam)
            Config((configParam as ConfigParams).symbolStoreHostUrl)
        }

    }

    @VisibleForTesting
    protected fun initializeParameters(vararg params: DependencyInjectionParams):  Map<String, DependencyInjectionParams> {
        val temporaryMap = mutableMapOf<String, DependencyInjectionParams>()

        for (param in params) {
            // The key is `KClass.toString()`, e.g. "class ...ConfigParams", so of two params of
            // the same class only the last is kept.
            temporaryMap[param::class.toString()] = param
        }
        return temporaryMap
    }

    override fun getOkHttpClient(): OkHttpClient = _okhttpClient

    override fun getConfig(): Config = _config

    override fun tearDown() {}
}

@Suppress("UNCHECKED_CAST")
fun Project.buildDependencyInjectionProvider(
    vararg dependencyInjectionParams: DependencyInjectionParams
): Provider<DependencyInjectionProvider> {
    if (GradleCompatibilityHelper.isBuildServiceSupported()) {
        // registerIfAbsent keys the service by class name, so only the first call's params take
        // effect and later calls get the same service.
        return project.gradle.sharedServices.registerIfAbsent(
            DependencyInjectionProviderBuildService::class.java.name,
            DependencyInjectionProviderBuildService::class.java
        ) { spec ->
            spec.parameters {
                it.dependencyInjectionParams.set(
                    dependencyInjectionParams.asIterable()
                )
            }
        } as Provider<DependencyInjectionProvider>
    } else {
        val objects = project.objects
        val dependencyInjectionProvider = objects.property(DefaultDependencyInjectionProvider::class.java)
        val defaultDependencyInjectionProvider = DefaultDependencyInjectionProvider(*dependencyInjectionParams)

        project.gradle.buildFinished {
            defaultDependencyInjectionProvider.tearDown()
        }

        dependencyInjectionProvider.set(defaultDependencyInjectionProvider)
        // On Gradle versions lacking these property methods the NoSuchMethodError is caught and
        // logged, and the property stays mutable.
        try {
            GradleCompatibilityHelper.finalizeValueOnRead(dependencyInjectionProvider)
            GradleCompatibilityHelper.disallowChanges(dependencyInjectionProvider)
        } catch (e: NoSuchMethodError) {
            logger.debug("Old versions of Gradle do not support some methods like property.disallowChanges(). Not big deal, just notifying")
        }

        return dependencyInjectionProvider as Provider<DependencyInjectionProvider>
    }
}

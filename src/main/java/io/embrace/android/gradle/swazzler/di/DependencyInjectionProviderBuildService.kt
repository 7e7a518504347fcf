/*
 * Exposes the dependency-injection provider as a Gradle build service. Every call is forwarded to
 * a DefaultDependencyInjectionProvider, which is created on first use from the service's
 * parameters. When Gradle closes the service, close calls tearDown, which in turn reaches the
 * delegate.
 */
package io.embrace.android.gradle.swazzler.di

import com.google.common.annotations.VisibleForTesting
import io.embrace.android.gradle.swazzler.config.Config
import okhttp3.OkHttpClient
import org.gradle.api.provider.ListProperty
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters

abstract class DependencyInjectionProviderBuildService :
    DependencyInjectionProvider,
    BuildService<DependencyInjectionProviderBuildService.Params>,
    AutoCloseable {

    private val delegate: DefaultDependencyInjectionProvider by lazy {
        initializeDelegateDependencyInjectionProvider()
    }

    override fun tearDown() {
        delegate.tearDown()
    }

    override fun getOkHttpClient(): OkHttpClient {
        return delegate.getOkHttpClient()
    }

    override fun getConfig(): Config {
        return delegate.getConfig()
    }

    /**
     * If nothing used the service, this still builds the delegate just to tear it down, because
     * tearDown reads the lazy property.
     */
    override fun close() {
        tearDown()
    }

    @VisibleForTesting
    protected open fun initializeDelegateDependencyInjectionProvider(): DefaultDependencyInjectionProvider {
        // An absent list gives a provider with no params. A present one is spread as varargs in
        // list order.
        return if (parameters.dependencyInjectionParams.isPresent) {
            DefaultDependencyInjectionProvider(*parameters.dependencyInjectionParams.get().toTypedArray())
        } else {
            DefaultDependencyInjectionProvider()
        }
    }

    interface Params : BuildServiceParameters {
        val dependencyInjectionParams: ListProperty<DependencyInjectionParams>
    }
}

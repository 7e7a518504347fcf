package io.embrace.android.gradle.swazzler.plugin.buildreporter

import org.gradle.build.event.BuildEventsListenerRegistry
import javax.inject.Inject

/**
 * Created through ObjectFactory.newInstance so that Gradle injects its [BuildEventsListenerRegistry].
 */
abstract class BuildEventsListenerRegistryProvider {
    /**
     * Declared nullable; callers use a safe call before subscribing.
     */
    @get:Inject
    abstract val buildEventsListenerRegistry: BuildEventsListenerRegistry?
}

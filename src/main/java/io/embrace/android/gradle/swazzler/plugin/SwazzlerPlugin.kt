/*
 * Configures a Gradle plugin for Android application projects: once the Android application plugin
 * is present, it builds a Config, creates the "swazzler" and "embrace" extensions and registers
 * bytecode instrumentation tasks; after the project is evaluated, it builds the swazzler
 * configuration, installs dependencies and wires per-task properties such as build id, variant
 * configuration, smart configuration and the dependency injection provider. The lateinit
 * swazzlerConfiguration is shared state: it is assigned only inside the afterEvaluate callback, so
 * everything that reads it, including the lazy handed to instrumentation registration, must run
 * after that point. Configuration failures are wrapped in a SwazzlerException, sent to Sentry and
 * rethrown, so the build fails.
 */
package io.embrace.android.gradle.swazzler.plugin

import com.android.build.gradle.AppExtension
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.SwazzlerException
import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzlerConfiguration
import io.embrace.android.gradle.swazzler.config.Config
import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.config.VariantConfigurationUtils
import io.embrace.android.gradle.swazzler.config.smart.SmartConfiguration
import io.embrace.android.gradle.swazzler.config.SmartDefaultsProvider
import io.embrace.android.gradle.swazzler.constant.TestCheckpoints
import io.embrace.android.gradle.swazzler.di.DependenciesFactory
import io.embrace.android.gradle.swazzler.di.DependencyInjectionAware
import io.embrace.android.gradle.swazzler.di.DependencyInjectionProviderBuildService
import io.embrace.android.gradle.swazzler.di.buildDependencyInjectionParams
import io.embrace.android.gradle.swazzler.di.buildDependencyInjectionProvider
import io.embrace.android.gradle.swazzler.instrumentation.AsmCompatibilityHelper
import io.embrace.android.gradle.swazzler.instrumentation.AsmTasks
import io.embrace.android.gradle.swazzler.plugin.buildid.BuildIdProvider
import io.embrace.android.gradle.swazzler.plugin.buildid.buildBuildIdProvider
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildReporterFactory
import io.embrace.android.gradle.swazzler.plugin.dependency.installStrategies
import io.embrace.android.gradle.swazzler.plugin.dependency.installDependencies
import io.embrace.android.gradle.swazzler.plugin.dependency.olddependencymanager.registerOldDependencyManager
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtension
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import io.embrace.android.gradle.swazzler.plugin.rules.registerOldTransformTasks
import io.embrace.android.gradle.swazzler.plugin.task.configuration.BuildIdAware
import io.embrace.android.gradle.swazzler.plugin.task.configuration.SmartConfigurationAware
import io.embrace.android.gradle.swazzler.plugin.task.configuration.VariantAware
import io.embrace.android.gradle.swazzler.plugin.task.configuration.VariantConfigurationAware
import io.embrace.android.gradle.swazzler.service.sentry.SentryManager
import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper
import io.embrace.android.gradle.swazzler.util.GradleUtils
import io.embrace.android.gradle.swazzler.util.ProjectTypeVerifier
import io.embrace.android.gradle.swazzler.util.UnitySymbolFilesManager
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.MapProperty
import org.gradle.api.provider.Provider

/**
 * Gradle creates one instance per project the plugin is applied to, so the logger and the swazzler
 * configuration below belong to that project.
 */
class SwazzlerPlugin : Plugin<Project> {
    val logger = Logger.newLogger(SwazzlerPlugin::class.java)

    /**
     * Assigned in initializeSwazzlerConfiguration during afterEvaluate and read by the dependency
     * manager, the build reporter, each TaskRegistrationAction, the Sentry tags and the lazy in
     * registerSwazzling; reading it before that assignment throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var swazzlerConfiguration: SwazzlerConfiguration

    override fun apply(project: Project) {
        // Set before any other step so every later log call in this plugin uses the level taken
        // from the project.
        Logger.setEmbraceLogLevel(project.getLogLevel())
        SentryManager.initializeForProject(project)
        SentryManager.getInstance().addBreadcrumb("Applied plugin for project.")
        // Checkpoints are started here and later marked finished or exceptional, bracketing only
        // the synchronous part of plugin configuration.
        TestCheckpoints.init(project.isTestCheckpointsEnabled(), project.rootDir)
        TestCheckpoints.started()

        logger.info(
            "Embrace plugin entry point for project=${project.name}. Will not configure until " +
                "android application plugin has been applied."
        )

        // Gradle runs this action right away if the Android application plugin is already applied,
        // or later when it is applied; projects that never apply it are never configured.
        project.pluginManager.withPlugin("com.android.application") {
            logger.info(
                "Android Application plugin has been applied for project=${project.name}. " +
                    "Starting to configure embrace plugin."
            )

            SentryManager.getInstance().addBreadcrumb("AGP applied to project.")
            try {
                val config = buildConfig(project)

                // A missing or differently typed "android" property makes this cast throw, and the
                // catch below turns that into a SwazzlerException.
                val androidExtension = project.properties["android"] as AppExtension
                logger.debug("Android extension obtained.")

                // The extensions are created here, before evaluation, so the build script can
                // configure them; their values are read only once afterEvaluate runs. Creating an
                // extension under a name that already exists throws.
                val swazzlerExtension = project.extensions
                    .create("swazzler", SwazzlerExtension::class.java, project)
                logger.debug("Swazzler extension successfully created")

                val embraceExtension = project.extensions
                    .create("embrace", EmbraceExtension::class.java, project)
                logger.debug("Embrace extension successfully created")

                // Stored on the shared factory before swazzling is registered and before
                // afterEvaluate, so later users of DependenciesFactory see this project's Config.
                DependenciesFactory.configuration = config

                logger.debug("About to register swazzling.")
                // Runs during configuration, before swazzlerConfiguration exists, which is why
                // registerSwazzling receives only a lazy reference to it.
                registerSwazzling(
                    androidExtension = androidExtension,
                    project = project,
                    config = config
                )

                logger.info("Registering Project's after evaluation listener.")

                // Deferred until evaluation finishes so the values the build script wrote into
                // both extensions are complete when they are read.
                project.afterEvaluate { evaluatedProject ->
                    onProjectEvaluated(
                        evaluatedProject = evaluatedProject,
                        androidAppExtension = androidExtension,
                        swazzlerExtension = swazzlerExtension,
                        embraceExtension = embraceExtension,
                        config = config
                    )
                }
                // Reached once the afterEvaluate listener is registered; the listener itself runs
                // later and is outside this checkpoint.
                TestCheckpoints.finished()
            } catch (e: Exception) {
                TestCheckpoints.exception(e)
                handlePluginException(e)
            }
        }
    }

    /**
     * Order matters here: the swazzler configuration is built first because the dependency
     * manager, build reporter and each TaskRegistrationAction read it, and the shared list and map
     * properties are created empty and filled per variant later.
     */
    internal fun onProjectEvaluated(
        evaluatedProject: Project,
        androidAppExtension: AppExtension,
        swazzlerExtension: SwazzlerExtension,
        embraceExtension: EmbraceExtension,
        config: Config
    ) {
        SentryManager.getInstance().addBreadcrumb("Project after evaluate callback started")
        try {
            logger.info(
                "Project=${evaluatedProject.name} has been evaluated, Embrace.io " +
                    "tasks will try to get registered."
            )

            initializeSwazzlerConfiguration(
                evaluatedProject = evaluatedProject,
                swazzlerExtension = swazzlerExtension
            )

            registerDependencyManager(evaluatedProject)

            initializeDependencyInjectionProvider(evaluatedProject)

            // The list feeds the build reporter with every variant's configuration, and the map
            // keyed by variant name lets each task look up its own.
            val variantConfigurationsListProperty =
                evaluatedProject.objects.listProperty(VariantConfiguration::class.java)
            val variantConfigurationsMapProperty =
                evaluatedProject.objects.mapProperty(String::class.java, VariantConfiguration::class.java)

            // Their values are fixed the first time they are read, so variants must be added by
            // the configureEach below before any task queries them.
            GradleCompatibilityHelper.finalizeValueOnRead(variantConfigurationsListProperty)
            GradleCompatibilityHelper.finalizeValueOnRead(variantConfigurationsMapProperty)

            val buildIdProvider = initializeBuildIdProvider(evaluatedProject)

            initializeBuildReporter(
                project = evaluatedProject,
                variantConfigurationsProperty = variantConfigurationsListProperty,
                buildIdProvider = buildIdProvider
            )

            // These three calls attach configureEach actions by task type, so they also cover
            // tasks registered later, including those created by TaskRegistrationAction below.
            configureBuildIdForVariant(
                project = evaluatedProject,
                buildIdProvider = buildIdProvider
            )

            configureVariantConfigurationForVariant(
                project = evaluatedProject,
                variantConfigurationsMap = variantConfigurationsMapProperty
            )

            configureSmartConfigurationForVariant(
                project = evaluatedProject,
                androidExtension = androidAppExtension
            )

            logger.info("About to configure each variant")
            // configureEach runs for variants that already exist and for each one added later, so
            // every application variant gets a configuration and its tasks.
            androidAppExtension.applicationVariants.configureEach { variant ->
                logger.info("Configuring variant=${variant.name}")
                logger.debug("Building variants config for variant=${variant.name}")

                val variantConfiguration = VariantConfigurationUtils.buildConfigForVariant(
                    evaluatedProject,
                    variant,
                    embraceExtension
                )

                logger.debug("Successfully built variants config for variant=${variant.name}")
                // Each variant goes into both collections; the map entry under variant.name is
                // what configureVariantConfigurationForVariant looks up.
                variantConfigurationsListProperty.add(variantConfiguration)
                variantConfigurationsMapProperty.put(variant.name, variantConfiguration)

                logger.debug("About to execute TaskRegistrationAction for variant=${variant.name}")

                // A new action is created per variant and given the swazzlerConfiguration assigned
                // earlier in this callback.
                TaskRegistrationAction(
                    androidAppExtension,
                    evaluatedProject,
                    swazzlerConfiguration,
                    config
                ).execute(variant)

                logger.debug("Successfully executed TaskRegistrationAction for variant=${variant.name}")
                logger.info("Successfully configured variant=${variant.name}")
            }

            logger.info("Successfully configured Embrace.io swazzler plugin.")
            // Tags are added only after every step above completes without throwing.
            SentryManager.getInstance().addStaticDataTags(
                project = evaluatedProject,
                systemWrapper = DependenciesFactory.systemWrapper,
                swazzlerConfiguration = swazzlerConfiguration
            )
        } catch (e: Exception) {
            // handlePluginException always rethrows, so the "finished" breadcrumb below is
            // recorded only when configuration succeeded.
            handlePluginException(e)
        }
        SentryManager.getInstance().addBreadcrumb("Project after evaluate callback finished")
    }

    internal fun registerSwazzling(
        androidExtension: AppExtension,
        project: Project,
        config: Config
    ) {
        // Defers reading swazzlerConfiguration until the instrumentation code first asks for it,
        // which must be after afterEvaluate has assigned it.
        val cfg = lazy { swazzlerConfiguration }
        // Exactly one instrumentation path is registered: the ASM tasks when
        // AsmCompatibilityHelper allows them, otherwise the Transform API tasks.
        if (AsmCompatibilityHelper.shouldUseASM(project)) {
            logger.info("Using WebObject ASM API for Swazzling")
            AsmTasks.registerAsmTasks(project, cfg)
            logger.debug("Successfully registered WebOjbect ASM API")
        } else {
            logger.info("Using Transform API for Swazzling")
            registerOldTransformTasks(project, androidExtension, cfg, config)
            logger.debug("Successfully registered Old Transform API")
        }
    }

    /**
     * Builds the reporter from the shared data sender, system wrapper, swazzler configuration and
     * build id provider. A failure here is wrapped and rethrown, and the rethrown
     * SwazzlerException then reaches the catch in onProjectEvaluated, which wraps and reports it
     * again.
     */
    private fun initializeBuildReporter(
        project: Project,
        variantConfigurationsProperty: ListProperty<VariantConfiguration>,
        buildIdProvider: Provider<BuildIdProvider>
    ) {
        try {
            val buildDataSender = DependenciesFactory.buildDataSender
            val systemWrapper = DependenciesFactory.systemWrapper

            BuildReporterFactory(
                buildDataSender = buildDataSender,
                systemWrapper = systemWrapper,
                swazzlerConfiguration = swazzlerConfiguration,
                buildIdProvider = buildIdProvider

            ).buildReporter(
                project = project,
                variantConfigurationsProperty = variantConfigurationsProperty
            )
        } catch (exception: Exception) {
            handlePluginException(exception)
        }
    }

    private fun configureBuildIdForVariant(
        project: Project,
        buildIdProvider: Provider<BuildIdProvider>
    ) {
        // Only tasks that are both BuildIdAware and VariantAware get a build id; BuildIdAware
        // tasks without variant info are left unchanged.
        project.tasks.withType(BuildIdAware::class.java)
            .configureEach { task ->
                if (task is VariantAware) {
                    val variantInfoProvider = task.variantInfo
                    val buildIdProperty = task.buildId

                    // Combines the shared build id provider with this task's variant info; the
                    // mapping asks the provider for the id of the task's variant name.
                    buildIdProperty.set(
                        GradleUtils.zip(
                            defaultValue = {
                                project.objects.listProperty(Any::class.java)
                            },

                            buildIdProvider,
                            variantInfoProvider
                        ) { idProvider, variantData ->
                            idProvider.getBuildIdFor(variantName = variantData.name)
                        }
                    )

                    // Locking the property means no later configuration can override the id wired
                    // here.
                    GradleCompatibilityHelper.finalizeValueOnRead(buildIdProperty)
                    GradleCompatibilityHelper.disallowChanges(buildIdProperty)
                }
            }
    }

    private fun configureVariantConfigurationForVariant(
        project: Project,
        variantConfigurationsMap: MapProperty<String, VariantConfiguration>
    ) {
        // Same pattern as the build id: only tasks that also expose variant info are wired, and
        // the property is locked afterwards.
        project.tasks.withType(VariantConfigurationAware::class.java)
            .configureEach { task ->
                if (task is VariantAware) {
                    val variantInfoProvider = task.variantInfo
                    val variantConfigurationProperty = task.variantConfiguration

                    // The value is the map entry for the task's variant name, filled by the
                    // per-variant loop in onProjectEvaluated; a name with no entry yields null.
                    variantConfigurationProperty.set(
                        GradleUtils.zip(
                            defaultValue = {
                                project.objects.listProperty(Any::class.java)
                            },

                            variantConfigurationsMap,
                            variantInfoProvider
                        ) { variantConfigurations, variantInfo ->
                            variantConfigurations[variantInfo.name]
                        }
                    )

                    GradleCompatibilityHelper.finalizeValueOnRead(variantConfigurationProperty)
                    GradleCompatibilityHelper.disallowChanges(variantConfigurationProperty)
                }
            }
    }

    private fun configureSmartConfigurationForVariant(
        project: Project,
        androidExtension: AppExtension
    ) {
        // Requires VariantAware and VariantConfigurationAware as well, since the smart
        // configuration is derived from both the variant info and the variant configuration.
        project.tasks.withType(SmartConfigurationAware::class.java)
            .configureEach { task ->
                if (task is VariantAware && task is VariantConfigurationAware) {

                    val variantInfoProvider = task.variantInfo
                    val variantConfigurationProvider = task.variantConfiguration

                    // project.provider defers the work until the value is queried: the Unity
                    // symbols directory depends on the variant and its unityConfig, and the
                    // project type is then decided from that directory and the Android extension.
                    val symbolsProjectTypePairProvider = project.provider {
                        val symbolsDir = UnitySymbolFilesManager.getSymbolsDir(
                            project = project,
                            variantData = variantInfoProvider.get(),
                            unityConfig = variantConfigurationProvider.get().unityConfig
                        )

                        val projectType = ProjectTypeVerifier.getProjectType(symbolsDir, androidExtension)

                        Pair(symbolsDir, projectType)
                    }

                    val smartConfigurationProperty = task.smartConfiguration

                    smartConfigurationProperty.set(
                        GradleUtils.zip(
                            defaultValue = {
                                project.objects.listProperty(Any::class.java)
                            },

                            symbolsProjectTypePairProvider,
                            variantConfigurationProvider
                        ) { symbolsDirProjectTypePair, variantConfiguration ->
                            val unitySymbolsDir = symbolsDirProjectTypePair.first
                            val projectType = symbolsDirProjectTypePair.second

                            // An explicitly configured ndkEnabled wins over the smart default for the project type
                            val ndkEnabled = variantConfiguration.ndkEnabled
                            // For example, ndkEnabled = false stays false even when the
                            // project-type default would be true; only null uses the smart
                            // default.
                            val smartNdkEnabled = ndkEnabled
                                ?: SmartDefaultsProvider.getNdkEnabledSmartDefault(projectType)

                            SmartConfiguration(
                                ndkEnabled = smartNdkEnabled,
                                projectType = projectType,
                                unitySymbolsDir = unitySymbolsDir
                            )
                        }
                    )

                    GradleCompatibilityHelper.finalizeValueOnRead(smartConfigurationProperty)
                    GradleCompatibilityHelper.disallowChanges(smartConfigurationProperty)
                }
            }
    }

    /**
     * One provider is created per project and set on every DependencyInjectionAware task, so all
     * such tasks share it.
     */
    private fun initializeDependencyInjectionProvider(project: Project) {
        logger.debug("Creating dependency injection provider that will be used for all tasks")
        val dependencyInjectionProvider = project.buildDependencyInjectionProvider(
            *buildDependencyInjectionParams(project)
        )

        logger.debug("Successfully created dependency injection provider")

        project.tasks.withType(DependencyInjectionAware::class.java)
            .configureEach { task ->
                logger.debug("Configuring dependency injection provider for task=${task.name}")
                val depInjectionProperty = task.dependencyInjectionProvider

                depInjectionProperty.set(dependencyInjectionProvider)

                // On Gradle versions without these methods the value is still set; it is only left
                // unlocked, and the warning is logged.
                try {
                    GradleCompatibilityHelper.finalizeValueOnRead(depInjectionProperty)
                    GradleCompatibilityHelper.disallowChanges(depInjectionProperty)
                } catch (error: NoSuchMethodError) {
                    logger.warn(
                        "Old versions of Gradle do not support " +
                            "some methods like property.disallowChanges(). Not big deal, just notifying"
                    )
                }

                // Declaring the service usage lets Gradle know the task depends on the build
                // service; the unchecked cast narrows the provider to the build service type
                // usesService needs.
                if (GradleCompatibilityHelper.isBuildServiceSupported()) {
                    logger.debug(
                        "Build services is supported. Configuring task=${task.name} uses dependency " +
                            "injection provider service"
                    )

                    @Suppress("UNCHECKED_CAST")
                    task.usesService(dependencyInjectionProvider as Provider<DependencyInjectionProviderBuildService>)
                }
                logger.debug("Dependency injection provider successfully configured")
            }
    }

    /**
     * Creates a single build id provider that is shared by the build reporter and every
     * BuildIdAware task.
     */
    private fun initializeBuildIdProvider(
        project: Project
    ): Provider<BuildIdProvider> {
        logger.debug("Creating build id provider that will be used for all tasks")
        val buildIdProvider = buildBuildIdProvider(project)
        logger.debug("Successfully created build id provider")
        return buildIdProvider
    }

    /**
     * Must run before registerDependencyManager and every other step that reads
     * swazzlerConfiguration.
     */
    private fun initializeSwazzlerConfiguration(
        evaluatedProject: Project,
        swazzlerExtension: SwazzlerExtension
    ) {
        logger.debug("Building swazzler configuration")
        swazzlerConfiguration = SwazzlerConfiguration.buildFrom(evaluatedProject, swazzlerExtension)
        logger.debug("Swazzler configuration successfully built")
    }

    /**
     * Always throws: the original exception becomes the cause of a SwazzlerException, which is
     * sent to Sentry first so the report is made even though the build then fails.
     */
    internal fun handlePluginException(e: Exception) {
        val exception = SwazzlerException("An exception was thrown while configuring SwazzlerPlugin.", e)
        SentryManager.getInstance().sendException(exception)
        throw exception
    }

    /**
     * A base URL from the project replaces the default host, for example getBaseUrl returning a
     * value leads to Config(baseUrl); when it returns null the default Config() is used.
     */
    internal fun buildConfig(project: Project): Config {
        logger.debug("Initializing config")
        val baseUrl = project.getBaseUrl()
        val config = if (baseUrl != null) {
            logger.debug("Replacing host with:$baseUrl")
            Config(baseUrl)
        } else {
            Config()
        }
        return config
    }

    /**
     * Reads swazzlerConfiguration, so it only works after initializeSwazzlerConfiguration; the
     * configuration's flag selects the new installer or the old dependency manager.
     */
    private fun registerDependencyManager(project: Project) {
        if (swazzlerConfiguration.shouldUseNewDependencyInstaller()) {
            logger.info("Will use new dependencies installer")

            project.installDependencies(
                swazzlerConfiguration,
                installStrategies
            )
        } else {
            // With the configuration cache enabled, the old installer is still used, and only a
            // warning is logged.
            if (project.isConfigurationCacheEnabled()) {
                logger.warn(
                    "--configuration-cache was detected. Please set useNewDependencyInstaller=true " +
                        "for configuration cache to work properly."
                )
            }

            logger.info("Will use old dependencies installer")
            project.registerOldDependencyManager(swazzlerConfiguration)
        }
    }
}

package io.embrace.android.gradle.swazzler.plugin;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzlerConfiguration;
import io.embrace.android.gradle.swazzler.config.Config;
import io.embrace.android.gradle.swazzler.constant.TestCheckpoints;
import io.embrace.android.gradle.swazzler.plugin.model.VariantData;
import io.embrace.android.gradle.swazzler.plugin.registration.DeobfuscationArtifactUploadTaskRegistration;
import io.embrace.android.gradle.swazzler.plugin.registration.NdkUploadTaskRegistration;
import io.embrace.android.gradle.swazzler.plugin.registration.TaskRegistrationUtilsKt;
import io.embrace.android.gradle.swazzler.plugin.task.EmbraceRnSourcemapGeneratorTask;
import io.embrace.android.gradle.swazzler.plugin.task.ResourceInjectionTask;
import io.embrace.android.gradle.swazzler.plugin.task.TaskException;
import io.embrace.android.gradle.swazzler.plugin.task.TaskRegisterKt;
import io.embrace.android.gradle.swazzler.service.sentry.SentryManager;

import java.util.Collections;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.gradle.api.Action;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.UnknownTaskException;
import org.gradle.api.tasks.TaskContainer;
import org.gradle.api.tasks.TaskProvider;
import org.jetbrains.annotations.NotNull;

/**
 * Every field is final and set only in the constructor, and each variant arrives as an argument,
 * so one instance can be executed for several variants.
 */
final class TaskRegistrationAction implements Action<ApplicationVariant> {
    private static final Logger logger = Logger.newLogger(TaskRegistrationAction.class);

    private final AppExtension androidExtension;

    private final TaskContainer projectTasks;

    private final Project project;

    /**
     * Read only for the React Native bundle retriever switch.
     */
    private final SwazzlerConfiguration swazzlerConfiguration;
    /**
     * Passed to both upload registrations and set on the sourcemap task's configuration property.
     */
    private final Config configuration;

    TaskRegistrationAction(@NotNull AppExtension androidExtension,
                           @NotNull Project project,
                           @NotNull SwazzlerConfiguration swazzlerConfiguration,
                           @NotNull Config configuration) {
        this.project = project;
        // Validate.notNull throws a NullPointerException carrying the given message, so a missing
        // argument stops construction before any field is used.
        Validate.notNull(androidExtension, "Android Extension is null.");
        Validate.notNull(swazzlerConfiguration, "Swazzler configuration is null");
        Validate.notNull(configuration, "Config is null");

        this.androidExtension = androidExtension;
        this.projectTasks = project.getTasks();
        this.swazzlerConfiguration = swazzlerConfiguration;
        this.configuration = configuration;
    }

    @Override
    public void execute(@NotNull ApplicationVariant variant) throws RuntimeException {
        try {
            // The null check sits inside the try so that a failure here is reported through the
            // same catch as a failing registration.
            Validate.notNull(variant, "Variant is null.");

            logger.debug(String.format("Swazzler tasks registration started for variant %s.", variant.getName())); //NON-NLS
            logger.debug("About to attempt registerResourceInjectionTask()");
            // Each step runs only if the one before it returned normally; an exception skips the
            // remaining steps and goes to the catch below.
            registerResourceInjectionTask(variant);
            logger.debug("About to attempt registerDeobfuscationArtifactUploadTask()");
            registerDeobfuscationArtifactUploadTask(variant);
            logger.debug("About to attempt registerReactNativeBundleRetrieverTask()");
            registerReactNativeBundleRetrieverTask(variant);
            logger.debug("About to attempt registerNdkUploadTask()");
            registerNdkUploadTask(variant);
            logger.info(String.format("Swazzler tasks registration finished for variant %s.", variant.getName())); //NON-NLS
        } catch (Exception e) {
            logger.error(String.format("Error while registering embrace tasks for variant=%s.", variant.getName()), e); //NON-NLS
            // The exception goes to Sentry and to the test checkpoints before being rethrown, so
            // the build still fails with the original exception.
            SentryManager.getInstance().sendException(e);
            TestCheckpoints.exception(e);
            throw e;
        }
    }

    private void registerResourceInjectionTask(@NotNull ApplicationVariant variant) {

        // The lookup uses the task name together with the variant data; returning early avoids
        // registering the same task twice, which Gradle would reject.
        if (TaskRegistrationUtilsKt.isTaskRegistered(project, ResourceInjectionTask.NAME, VariantData.from(variant))) {
            //FIXME: this should NEVER happen and is a sign of a potential issue
            logger.debug(String.format("Resource Injection task found for variant %s in the task graph. Skipping task registration. This shouldn't happen.", variant.getName())); //NON-NLS
            return;
        }

        //We register the create task and we include it as a res folder for the project
        try {
            // The null last argument registers the task with no extra configuration action.
            TaskProvider<ResourceInjectionTask> injectResourceTaskProvider = TaskRegisterKt.registerTask(project, ResourceInjectionTask.NAME, ResourceInjectionTask.class, variant, null);
            // The folder is given as a provider mapped from the task, so it resolves lazily and
            // carries the task dependency, and the resource build therefore runs after injection.
            variant.registerGeneratedResFolders(project.files(injectResourceTaskProvider.flatMap(
                    (ResourceInjectionTask injectionTask) -> injectionTask.getGeneratedEmbraceResourcesDirectory())
            ));
            logger.info(String.format("Successfully registered Gradle task: {name=%s, variant=%s}.", injectResourceTaskProvider.getName(), variant.getName())); //NON-NLS
        } catch (UnknownTaskException e) {
            // The original exception is wrapped with the task name and variant and rethrown; the
            // catch in execute then logs it and reports it again.
            TaskException taskException = new TaskException(String.format("Missing dependent Gradle task(s). Failed registering Gradle task: {name=%s, variant=%s}.", ResourceInjectionTask.NAME, variant.getName()), e);//NON-NLS
            TestCheckpoints.exception(taskException);
            throw taskException;
        }
    }

    private void registerDeobfuscationArtifactUploadTask(@NotNull ApplicationVariant variant) {
        Action<ApplicationVariant> registrationAction = new DeobfuscationArtifactUploadTaskRegistration(project, androidExtension, configuration);
        logger.debug("About to execute DeobfuscationArtifactUploadTaskRegistration action");
        registrationAction.execute(variant);
    }

    private void registerReactNativeBundleRetrieverTask(@NotNull ApplicationVariant variant) {
        logger.debug("About to register ReactNativeBundleRetrieverTask");
        // When disabled, the method returns before any task lookup or configureEach hook is
        // installed.
        if (swazzlerConfiguration.isRnBundleRetrieverDisabled()) {
            logger.info(String.format("React Native bundle retriever task is disabled by Embrace config for variant %s.", variant.getName())); //NON-NLS
            return;
        } else {
            logger.info(String.format("React Native bundle retriever task is enabled for variant %s.", variant.getName())); //NON-NLS
        }

        if (TaskRegistrationUtilsKt.isTaskRegistered(project, "embraceRNSourcemapGeneratorFor", VariantData.from(variant))) {
            logger.debug(String.format("Embrace React Native sourcemap generator task found for variant %s in the task graph. Skipping task registration.", variant.getName())); //NON-NLS
            return;
        }

        logger.debug("EmbraceRNSourcemapGeneratorTask not registered, will attempt to register it");
        try {
            // StringUtils.capitalize uppercases only the first character, so variant "freeDebug"
            // gives "copyFreeDebugBundledJs".
            String wantedTaskName = String.format("copy%sBundledJs", StringUtils.capitalize(variant.getName()));
            logger.debug(String.format("Attempting to configure EmbraceRNSourcemapGeneratorTask. Will iterate over all configured tasks in order to find task=%s", wantedTaskName));
            // configureEach runs for tasks that already exist and for tasks realized later, so the
            // copy task is found even if it is created after this call, without forcing every task
            // to be realized now.
            projectTasks.configureEach(task -> {
                logger.debug(String.format("ConfigureEach for task=%s", task.getName()));
                if (task.getName().equals(wantedTaskName)) {
                    logger.debug("This task is the one we were looking for. Will attempt to add depends on.");
                    // The Callable is evaluated only when Gradle resolves the copy task's
                    // dependencies, so the package task lookup and the sourcemap registration are
                    // put off until then.
                    task.dependsOn((Callable<Object>) () -> {
                        logger.debug("Our Callable object has been called. We will try to build the task we want to depend on.");
                        // Built the same way as the copy task name, e.g. "release" gives
                        // "packageRelease".
                        String packageTaskName = String.format("package%s", StringUtils.capitalize(variant.getName()));
                        logger.debug(String.format("Will try to get task provider for task=%s", packageTaskName));
                        // A null result means no package task exists for this variant.
                        TaskProvider<Task> packageTaskProvider = TaskRegistrationUtilsKt.tryGetTaskProvider(this.project, packageTaskName);

                        if (packageTaskProvider != null) {
                            logger.debug(String.format("TaskProvider for task=%s successfully found", packageTaskName));
                            // The returned provider becomes the copy task's dependency, so the
                            // sourcemap task runs before the JavaScript bundle is copied.
                            TaskProvider<EmbraceRnSourcemapGeneratorTask> rnSourcemapGeneratorTaskProvider = TaskRegisterKt.registerTask(
                                    this.project,
                                    "embraceRNSourcemapGeneratorFor",
                                    EmbraceRnSourcemapGeneratorTask.class,
                                    variant,
                                    (sourcemapTask) -> sourcemapTask.getConfigurationProperty().set(configuration)
                            );
                            logger.info(String.format("Successfully registered Gradle task: %s", "embraceRNSourcemapGeneratorFor")); //NON-NLS
                            logger.debug(String.format("Successfully added EmbraceRNSourcemapGeneratorTask as a dependency of task=%s", task.getName()));
                            return rnSourcemapGeneratorTaskProvider;
                        } else {
                            logger.debug(String.format("TaskProvider for task=%s was not found", packageTaskName));
                            // An empty list adds no dependency, so the copy task runs without a
                            // sourcemap task.
                            return Collections.emptyList();
                        }
                    });
                }
            });
        } catch (UnknownTaskException e) {
            // A missing task is treated as fatal and rethrown, as in resource injection.
            TaskException taskException = new TaskException(String.format("Missing dependent Gradle task(s). Failed registering Gradle task: {name=%s, variant=%s}.", "embraceRNSourcemapGeneratorFor", variant.getName()), e);//NON-NLS
            TestCheckpoints.exception(taskException);
            throw taskException;
        } catch (Exception e) {
            // Any other exception is logged and swallowed, so a React Native failure does not stop
            // NDK upload registration.
            logger.error("Error when attempting to handle check for whether to add React Native task.", e);
            TestCheckpoints.exception(e);
        }
    }

    private void registerNdkUploadTask(@NotNull ApplicationVariant variant) {
        Action<ApplicationVariant> ndkUploadTaskRegistration = new NdkUploadTaskRegistration(project, androidExtension, configuration);
        logger.debug("About to execute NdkUploadTaskRegistration action");
        ndkUploadTaskRegistration.execute(variant);
    }
}

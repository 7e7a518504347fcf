/*
 * Works as a Gradle dependency-resolution listener: just before a configuration resolves, it adds
 * the Embrace SDK artifacts to the project's "implementation" configuration. The constructor
 * builds five Dependency objects once from EmbraceDependencyMetadata notations: the core SDK, its
 * -sources and -javadoc variants, and the Volley and OkHttp wrappers. beforeResolve skips
 * compile-classpath configurations, then checks presence by group and name across the resolving
 * configuration and "implementation". It adds the core trio when the core SDK is missing. Each
 * wrapper is added when SwazzlerConfiguration forces it, or when the resolving configuration
 * contains Volley, or a supported OkHttp 3, Retrofit 2 or React Native artifact. afterResolve does
 * nothing.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency.olddependencymanager;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzlerConfiguration;
import io.embrace.android.gradle.swazzler.plugin.dependency.EmbraceDependencyMetadata;
import io.embrace.android.gradle.swazzler.service.sentry.SentryManager;

import java.util.Iterator;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.gradle.api.Project;
import org.gradle.api.artifacts.Configuration;
import org.gradle.api.artifacts.Dependency;
import org.gradle.api.artifacts.DependencyResolutionListener;
import org.gradle.api.artifacts.DependencySet;
import org.gradle.api.artifacts.ResolvableDependencies;
import org.gradle.api.artifacts.dsl.DependencyHandler;
import org.gradle.api.provider.Provider;
import org.jetbrains.annotations.Nullable;

/**
 * The project and the configuration are stored once by the constructor and read on every
 * beforeResolve call.
 */
@Deprecated
public class DependencyManager implements DependencyResolutionListener {

    private static final Logger logger = Logger.newLogger(DependencyManager.class);
    static final String VOLLEY_ARTIFACT_ID = "volley";
    static final String VOLLEY_GROUP_ID = "com.android.volley";
    static final String OKHTTP3_ARTIFACT_ID = "okhttp";
    static final String OKHTTP3_GROUP_ID = "com.squareup.okhttp3";
    static final String RETROFIT_ARTIFACT_ID = "retrofit";
    static final String RETROFIT_GROUP_ID = "com.squareup.retrofit2";
    static final String REACT_NATIVE_ARTIFACT_ID = "react-native";
    static final String REACT_NATIVE_GROUP_ID = "com.facebook.react";

    /**
     * A version is unsupported when it starts with 0, 1 or 2, or is 3.0 to 3.2, alone or followed
     * by "." and more. For example, "2.7.5" and "3.2.0" match, while "3.12.1" does not, because
     * after "3.1" comes "2" rather than ".". "4.9.0" does not match either.
     */
    static final Pattern OKHTTP3_VERSION_UNSUPPORTED = Pattern.compile("^(([0-2](\\..*)?)|(3\\.[0-2](\\..*)?))$");
    /**
     * Versions starting with 0 or 1, or equal to 2.0 or beginning "2.0.", match; "1.9.0" and
     * "2.0.2" are unsupported, while "2.1.0" and "2.10.0" are supported.
     */
    static final Pattern RETROFIT_VERSION_UNSUPPORTED = Pattern.compile("^(([0-1](\\..*)?)|(2\\.0(\\..*)?))$");

    /**
     * Compared against the lowercased configuration name as a substring, so
     * "debugCompileClasspath" is skipped and "debugRuntimeClasspath" is processed.
     */
    private static final String IGNORED_DEPENDENCY_SET = "compileclasspath";
    private static final String TARGET_DEPENDENCY_SET = "implementation";

    /**
     * Built once and reused on every resolution; presence checks compare only group and name, so a
     * version difference in the project still counts as present.
     */
    final Dependency embraceSdk;
    final Dependency embraceSources;
    final Dependency embraceJavadoc;
    final Dependency embraceOkHttpSdk;
    final Dependency embraceVolleySdk;

    private Project project;
    private SwazzlerConfiguration swazzlerConfiguration;

    public DependencyManager(Project project, SwazzlerConfiguration swazzlerConfiguration) throws DependencyException {
        try {
            Validate.notNull(project, "Project is null.");
            Validate.notNull(swazzlerConfiguration, "SwazzlerConfiguration is null.");
            this.project = project;
            this.swazzlerConfiguration = swazzlerConfiguration;

            logger.debug("Getting dependency handler");
            DependencyHandler dependencyHandler = project.getDependencies();
            logger.debug("Getting config store");
            // The -sources and -javadoc suffixes are appended to the end of this full notation
            // string, whatever it ends with.
            String embraceSdkNotation = new EmbraceDependencyMetadata.Core().gradleShortNomenclature();
            String sources = embraceSdkNotation + "-sources";
            String javadoc = embraceSdkNotation + "-javadoc";

            embraceSdk = dependencyHandler.create(embraceSdkNotation);
            logger.debug("Embrace dependency sdk notation successfully created.");
            embraceSources = dependencyHandler.create(sources);
            logger.debug("Embrace dependency sdk notation --sources successfully created.");
            embraceJavadoc = dependencyHandler.create(javadoc);
            logger.debug("Embrace dependency sdk notation --javadoc successfully created.");

            String embraceVolleySdkNotation = new EmbraceDependencyMetadata.Volley().gradleShortNomenclature();
            embraceVolleySdk = dependencyHandler.create(embraceVolleySdkNotation);
            logger.debug("Embrace volley dependency sdk notation successfully created."); //NON-NLS
            String embraceOkHttp3SdkNotation = new EmbraceDependencyMetadata.OkHttp().gradleShortNomenclature();
            embraceOkHttpSdk = dependencyHandler.create(embraceOkHttp3SdkNotation);
            logger.debug("Embrace okhttp dependency sdk notation successfully created."); //NON-NLS

        } catch (Exception e) {
            // Any failure while building the dependencies, the null checks included, reaches
            // callers as a DependencyException with the cause attached.
            throw new DependencyException("An exception was thrown while initializing the DependencyManager.", e);
        }
    }


    @Override
    public void beforeResolve(ResolvableDependencies resolvableDependencies) {
        logger.debug("beforeResolve() called");
        try {
            if (resolvableDependencies.getName().toLowerCase().contains(IGNORED_DEPENDENCY_SET)) {
                logger.debug("Dependencies=" + resolvableDependencies.getName() + " ignored");
                // Compile classpath configurations are left untouched
                return;
            }

            DependencySet configurationDependencies = resolvableDependencies.getDependencies();
            logger.debug("Configuration dependencies obtained.");
            logDependencySet(configurationDependencies);
            // Fetched by name on each call; it is null when the configuration cannot be obtained,
            // and the steps below allow for that.
            DependencySet implementationDependencies = tryGetDependencyProvider(TARGET_DEPENDENCY_SET);
            logger.debug("Implementation dependencies obtained.");
            logDependencySet(implementationDependencies);

            // Sources and javadoc are added only together with the core SDK, so a project that
            // already declares the core SDK gets neither.
            if (!hasDependency(embraceSdk, configurationDependencies, implementationDependencies)) {
                logger.debug("Embrace sdk dependency not found, will try to add it.");
                addDependency(configurationDependencies, implementationDependencies, embraceSdk);
                addDependency(configurationDependencies, implementationDependencies, embraceSources);
                addDependency(configurationDependencies, implementationDependencies, embraceJavadoc);
            }

            if (!hasDependency(embraceVolleySdk, implementationDependencies, configurationDependencies)) { //detection is based on the original configuration
                logger.debug("Embrace volley sdk dependency not found.");
                if (swazzlerConfiguration.isForceVolleyWrapperInjection()) {
                    logger.debug("Forcing Volley dependency import based on configuration setting.");
                    addDependency(configurationDependencies, implementationDependencies, embraceVolleySdk);
                }
                else {
                    // Detection scans only the configuration being resolved, not "implementation".
                    boolean hasVolleyDependency = configurationDependencies.stream().anyMatch(DependencyManager::isVolleyDependency);
                    if (hasVolleyDependency) {
                        logger.debug("Detected Volley in project. Importing Embrace Volley dependency" + toString(embraceVolleySdk)); //NON-NLS
                        addDependency(configurationDependencies, implementationDependencies, embraceVolleySdk);
                    } else {
                        logger.debug("Volley not detected in project. Skipping importing Embrace Volley dependency" + toString(embraceVolleySdk)); //NON-NLS
                    }
                }
            } else {
                //FIXME: this block of code duplicates the if block one level above, we might be able to merge them.
                //It is here to keep track of duplicated behaviour.
                logger.debug("Detected Volley in project. Importing Embrace Volley dependency" + toString(embraceVolleySdk)); //NON-NLS
            }

            if (!hasDependency(embraceOkHttpSdk, implementationDependencies, configurationDependencies)) { //detection is based on the original configuration
                if (swazzlerConfiguration.isForceOkHttpWrapperInjection()) {
                    logger.debug("Forcing OkHttp dependency import based on configuration setting.");
                    addDependency(configurationDependencies, implementationDependencies, embraceOkHttpSdk);
                }
                else {
                    // Matches a supported OkHttp, a supported Retrofit, or any React Native
                    // artifact that has a version, since all three are treated as bringing OkHttp
                    // 3.
                    boolean hasOkHttpDependency = configurationDependencies.stream().anyMatch(DependencyManager::isOkHttp3Library);
                    if (hasOkHttpDependency) {
                        logger.debug("Detected OkHttp in project. Importing Embrace OkHttp dependency " + toString(embraceOkHttpSdk)); //NON-NLS
                        addDependency(configurationDependencies, implementationDependencies, embraceOkHttpSdk);
                    } else {
                        logger.debug("OkHttp not detected in project. Skipping importing Embrace Volley dependency " + toString(embraceOkHttpSdk)); //NON-NLS
                    }
                }
            } else {
                //FIXME: this block of code duplicates the if block one level above, we might be able to merge them.
                //It is here to keep track of duplicated behaviour.
                logger.debug("Detected OkHttp in project. Importing Embrace OkHttp dependency " + toString(embraceOkHttpSdk)); //NON-NLS
            }
        }
        catch (final Exception e) {
            SentryManager.getInstance().sendException(e);
            // Reported to Sentry and then rethrown, so the resolution of this configuration fails.
            throw e ;
        }
    }

    /**
     * Required by DependencyResolutionListener; nothing is done after resolution.
     */
    public void afterResolve(final ResolvableDependencies resolvableDependencies) {
    }

    public static boolean isVolleyDependency(Dependency dependency){
        // The constants are the receivers of equals, so a dependency with a null group or name
        // simply does not match; the version is ignored.
        Boolean isVolley = (VOLLEY_GROUP_ID.equals(dependency.getGroup()) && VOLLEY_ARTIFACT_ID.equals(dependency.getName()));
        logDependencyMatch(dependency, "volley", isVolley);
        return isVolley;
    }

    static boolean isSupportedOkHttp3Library(Dependency dependency) {
        // A null or blank version is rejected before the pattern runs. For example,
        // "com.squareup.okhttp3:okhttp:4.9.0" passes and "...:okhttp:3.1.0" fails.
        String version = dependency.getVersion();
        Boolean isSupportedOkHttp3 = (
                !StringUtils.isBlank(version) &&
                        OKHTTP3_GROUP_ID.equals(dependency.getGroup()) &&
                        OKHTTP3_ARTIFACT_ID.equals(dependency.getName()) &&
                        !OKHTTP3_VERSION_UNSUPPORTED.matcher(version).matches()
        );

        logDependencyMatch(dependency, "supportedOkHttp3", isSupportedOkHttp3);
        return isSupportedOkHttp3;
    }

    public static boolean isOkHttp3Library(Dependency dependency) {
        // The || short-circuits, so once one check succeeds the later checks are not evaluated or
        // logged.
        Boolean isOkhttp3 = isSupportedOkHttp3Library(dependency) || isSupportedRetrofitLibrary(dependency) || isReactNativeProject(dependency);
        logDependencyMatch(dependency, "OkHttp3", isOkhttp3);
        return isOkhttp3;
    }

    static boolean isSupportedRetrofitLibrary(Dependency dependency) {
        String version = dependency.getVersion();
        Boolean isSupportedRetrofit = (
            !StringUtils.isBlank(version) &&
            RETROFIT_GROUP_ID.equals(dependency.getGroup()) &&
            RETROFIT_ARTIFACT_ID.equals(dependency.getName()) &&
            !RETROFIT_VERSION_UNSUPPORTED.matcher(version).matches()
        );

        logDependencyMatch(dependency, "supportedRetrofit", isSupportedRetrofit);
        return isSupportedRetrofit;
    }

    private static boolean isReactNativeProject(Dependency dependency) {
        // Any non-blank version counts; there is no version range for React Native.
        Boolean isReactNative =
               !StringUtils.isBlank(dependency.getVersion()) &&
                REACT_NATIVE_GROUP_ID.equals(dependency.getGroup()) &&
                REACT_NATIVE_ARTIFACT_ID.equals(dependency.getName());
        logDependencyMatch(dependency, "reactNative", isReactNative);
        return isReactNative;
    }

    private static void logDependencyMatch(Dependency targetDependency, String dependencyWanted, Boolean match){
        logger.debug(String.format("Dependency=%s %s %s", targetDependency.getName(), match ? "is" : "is not", dependencyWanted));
    }

    private void logDependencySet(DependencySet dependencySet) {
        // The set can be null when the "implementation" configuration was not found.
        if (null != dependencySet) {
            StringBuilder builder = new StringBuilder();
            builder.append("Dependencies: [");

            Iterator<Dependency> iterator = dependencySet.iterator();

            while (iterator.hasNext()) {
                builder.append(iterator.next().getName()).append(",");
            }

            builder.append("]");
            logger.debug(builder.toString());
        } else {
            logger.debug("Dependency set is null.");
        }
    }

    /**
     * Null sets and null entries are skipped. The Embrace dependency's name and group are
     * dereferenced, so both must be non-null; a candidate with a different or null group just
     * fails to match.
     */
    private boolean hasDependency(Dependency dependency, DependencySet... dependencySets)  {
        for (DependencySet dependencySet : dependencySets) {
            // The implementation dependency set may be missing
            if (null == dependencySet) continue;
            for (Dependency dep : dependencySet) {
                if (null == dep) continue;
                if (!dependency.getName().equals(dep.getName())) continue;
                if (!dependency.getGroup().equals(dep.getGroup())) continue;
                logger.debug("Has dependency " + dep.getName());
                return true;
            }
        }

        logger.debug("Does not have dependency " + dependency.getName());
        return false;
    }

    private void addDependency(DependencySet configurationDependencies, DependencySet targetDependencies, Dependency dependency) {
        // The lookup result only drives a debug message; the add below is attempted either way.
        boolean hasDependency = hasDependency(dependency, configurationDependencies, targetDependencies);
        if (!hasDependency) logger.debug("No dependency found in addDependency()");
        logger.debug("Adding dependency: " + toString(dependency));
        try {
            // If the target set is null or refuses the add, the exception is caught, logged and
            // reported. The method then returns without the success message, so beforeResolve
            // continues with the next dependency.
            targetDependencies.add(dependency);
        } catch (Exception ex) {
            logger.warn(
                    String.format("Unable to add dependency %s: %s ", toString(dependency), ex.getMessage())); //NON-NLS
            SentryManager.getInstance().sendException(ex);
            return;
        }
        logger.info(String.format("Dependency=%s successfully added into project", toString(dependency))); //NON-NLS
    }

    private static String toString(Dependency dependency) {
        // Gives "group:name:version", e.g. "com.squareup.okhttp3:okhttp:4.9.0"; a null version
        // prints as "null".
        return dependency.getGroup() + ":" + dependency.getName() + ":" + dependency.getVersion(); //NON-NLS
    }

    @Nullable
    private DependencySet tryGetDependencyProvider(String dependency) {

        try {
            // named() throws when no configuration has that name; the catch turns that, and any
            // other failure, into a null return after a warning and a Sentry report.
            Provider<Configuration> implementationProvider = project.getConfigurations().named(dependency);
            Configuration implementation = implementationProvider.get();
            return implementation.getDependencies();
        } catch (Exception ex) {
            logger.warn(String.format("Unable to retrieve dependencies for configuration %s: %s", dependency, ex.getMessage())); //NON-NLS
            SentryManager.getInstance().sendException(ex);
            return null;
        }
    }
}

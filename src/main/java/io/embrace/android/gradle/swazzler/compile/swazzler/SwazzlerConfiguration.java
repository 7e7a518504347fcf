/*
 * Builds the plugin's immutable run configuration from one of three sources: a JSON file under the
 * project's src/main directory, the Gradle extension, or built-in defaults. buildFrom first
 * resolves the disabled variants. It then tries the JSON file, which, when found and read, sets
 * six flags while every other value takes its default. Otherwise all values come from the
 * extension, with a default for each unset property. Any exception in buildFrom falls back to
 * ofDefault, and the getters turn a null flag into its default, so callers always get a definite
 * answer.
 */
package io.embrace.android.gradle.swazzler.compile.swazzler;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonReader;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.SwazzlerException;
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension;
import io.embrace.android.gradle.swazzler.util.VariantUtils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.gradle.api.Project;

/**
 * Running configuration for the Swazzler Plugin instance
 */
public class SwazzlerConfiguration implements Serializable {

    /**
     * The force and disable flags default to false, so nothing is forced or switched off unless a
     * source sets it.
     */
    private static final Boolean DEFAULT_FORCE_INCREMENTAL_OVERWRITE = false;
    private static final Boolean DEFAULT_FORCE_OKHTTP_INJECTION = false;
    private static final Boolean DEFAULT_FORCE_VOLLEY_INJECTION = false;
    private static final Boolean DEFAULT_DISABLE_DEPENDENCY_INJECTION = false;
    // The RNBundleRetriever is enabled by default
    private static final Boolean DEFAULT_DISABLE_RN_BUNDLE_RETRIEVER = false;
    // Shall file names extracted from jar definitions be encoded? By default, they aren't.
    private static final Boolean DEFAULT_ENCODE_EXTRACTED_FILE_NAMES = false;

    // Default values for collections
    private static final List<String> DEFAULT_JAR_SKIP_LIST = new ArrayList<>();
    /**
     * These empty collections are shared static instances, handed by reference to every
     * configuration that falls back to them.
     */
    private static final List<String> DEFAULT_CLASS_SKIP_LIST = new ArrayList<>();
    /**
     * ofDefault is the only user of this empty set, so a configuration built after a failure
     * reports no variant as disabled.
     */
    private static final Set<String> DEFAULT_DISABLED_SWAZZLING_VARIANTS = new HashSet<>();

    /**
     * In the JSON path this default is always used, because the JSON file has no key for it.
     */
    private static final Boolean DEFAULT_USE_NEW_DEPENDENCY_INSTALLER = true;

    /**
     * All five instrumentation flags default to true. The JSON path always uses these defaults, so
     * only the extension can turn instrumentation off.
     */
    private static final Boolean DEFAULT_INSTRUMENT_OKHTTP = true;
    private static final Boolean DEFAULT_INSTRUMENT_VOLLEY = true;
    private static final Boolean DEFAULT_INSTRUMENT_ON_CLICK = true;
    private static final Boolean DEFAULT_INSTRUMENT_ON_LONG_CLICK = true;
    private static final Boolean DEFAULT_INSTRUMENT_WEBVIEW = true;

    private static final Logger logger = Logger.newLogger(SwazzlerConfiguration.class);

    /**
     * The flags are boxed and may be null, for example when a key is missing from the JSON file.
     * Each getter below replaces null with the matching DEFAULT_ constant.
     */
    private final Boolean forceIncrementalOverwrite;
    @Deprecated
    private final Boolean forceOkHttpWrapperInjection;
    @Deprecated
    private final Boolean forceVolleyWrapperInjection;
    private final Boolean disabledDependencyInjection;
    private final Boolean disabledRnBundleRetriever;
    private final Boolean encodeExtractedFileNames;
    /**
     * Both filters are built once in the constructor from the skip lists, so changing a list
     * afterwards goes through SwazzleFilter, not this class.
     */
    private final SwazzleFilter swazzleClassFilter;
    private final SwazzleFilter swazzleJarFilter;
    /**
     * isSwazzlingDisabledForVariant lowercases its argument before the lookup, so an entry matches
     * only if it is stored in lowercase.
     */
    private final Set<String> disabledSwazzlingVariants;

    private final Boolean useNewDependencyInstaller;

    private final Boolean instrumentOkHttp;

    private final Boolean instrumentVolley;

    private final Boolean instrumentOnClick;

    private final Boolean instrumentOnLongClick;

    private final Boolean instrumentWebview;

    // Bean constructor
    public SwazzlerConfiguration(
            final Boolean forceIncrementalOverwrite,
            final Boolean forceOkHttpWrapperInjection,
            final Boolean forceVolleyWrapperInjection,
            final Boolean disabledDependencyInjection,
            final Boolean disabledRnBundleRetriever,
            final Boolean encodeExtractedFileNames,
            final List<String> jarSkipList,
            final List<String> classSkipList,
            final Set<String> disabledSwazzlingVariants,
            final Boolean useNewDependencyInstaller,
            final Boolean instrumentOkHttp,
            final Boolean instrumentVolley,
            final Boolean instrumentOnClick,
            final Boolean instrumentOnLongClick,
            final Boolean instrumentWebview
    ) {

        this.forceIncrementalOverwrite = forceIncrementalOverwrite;
        this.forceOkHttpWrapperInjection = forceOkHttpWrapperInjection;
        this.forceVolleyWrapperInjection = forceVolleyWrapperInjection;
        this.disabledDependencyInjection = disabledDependencyInjection;
        this.disabledRnBundleRetriever = disabledRnBundleRetriever;
        this.encodeExtractedFileNames = encodeExtractedFileNames;
        this.disabledSwazzlingVariants = disabledSwazzlingVariants;
        // Class and jar skip lists go to separate filters, each tagged with its Kind, and only the
        // filters are kept as fields.
        this.swazzleClassFilter = new SwazzleFilter(classSkipList, SwazzleFilter.Kind.CLASS);
        this.swazzleJarFilter = new SwazzleFilter(jarSkipList, SwazzleFilter.Kind.JAR);
        this.useNewDependencyInstaller = useNewDependencyInstaller;
        this.instrumentOkHttp = instrumentOkHttp;
        this.instrumentVolley = instrumentVolley;
        this.instrumentOnClick = instrumentOnClick;
        this.instrumentOnLongClick = instrumentOnLongClick;
        this.instrumentWebview = instrumentWebview;
        // Every instance logs all of its fields by reflection, including the two filters, so each
        // build shows the values that were actually used.
        logger.info("SwazzlerConfiguration values: " + ToStringBuilder.reflectionToString(this));
    }

    /**
     * Picks the configuration source in priority order (JSON file, then extension) and never
     * throws: any exception inside the try is logged, and the defaults are returned instead.
     */
    public static SwazzlerConfiguration buildFrom(Project project, SwazzlerExtension swazzlerExtension) {
        try {
            // The disabled variants are resolved once, before either source is read, and passed to
            // both paths. If this call throws, the fallback config has no disabled variants.
            final Set<String> disabledSwazzlingVariants = VariantUtils.getDisabledVariants(project, swazzlerExtension, logger);
            final String disabledVariantsMessage = StringUtils.join(disabledSwazzlingVariants, ",");
            logger.info("Found the following variants disabled for swazzling: " + disabledVariantsMessage);

            // A non-null result means the file existed and was parsed. In that case it wins over
            // the extension, which is then ignored completely, even for skip lists and
            // instrumentation flags.
            final SwazzleJsonConfiguration jsonConfiguration = SwazzleJsonConfiguration.getConfiguration(project);
            if (jsonConfiguration != null) {
                // Log warning for deprecation
                logger.warn("Swazzler configuration using swazzler-config.json is deprecated. Use swazzlerExtension {} in build.gradle instead.\nVisit embrace.io for more information.");
                // Flags missing from the JSON stay null here and are resolved later by the
                // getters. Jar and class skip lists are always empty in this path.
                return new SwazzlerConfiguration(
                        jsonConfiguration.forceIncrementalOverwrite,
                        jsonConfiguration.forceOkHttpWrapperInjection,
                        jsonConfiguration.forceVolleyWrapperInjection,
                        jsonConfiguration.disableDependencyInjection,
                        jsonConfiguration.disableRnBundleRetriever,
                        jsonConfiguration.encodeExtractedFileNames,
                        DEFAULT_JAR_SKIP_LIST,
                        DEFAULT_CLASS_SKIP_LIST,
                        disabledSwazzlingVariants,
                        DEFAULT_USE_NEW_DEPENDENCY_INSTALLER,
                        DEFAULT_INSTRUMENT_OKHTTP,
                        DEFAULT_INSTRUMENT_VOLLEY,
                        DEFAULT_INSTRUMENT_ON_CLICK,
                        DEFAULT_INSTRUMENT_ON_LONG_CLICK,
                        DEFAULT_INSTRUMENT_WEBVIEW);
            }

            // Reached when there is no JSON file, or when getConfiguration returned null after a
            // caught read error.
            logger.debug("Building config from swazzler extension");
            // Each Gradle property uses getOrElse, so an unset property takes its constant. For
            // example, an unset instrumentVolley becomes DEFAULT_INSTRUMENT_VOLLEY, which is true.
            return new SwazzlerConfiguration(
                    swazzlerExtension.getForceIncrementalOverwrite().getOrElse(DEFAULT_FORCE_INCREMENTAL_OVERWRITE),
                    swazzlerExtension.getForceOkHttpWrapperInjection().getOrElse(DEFAULT_FORCE_OKHTTP_INJECTION),
                    swazzlerExtension.getForceVolleyWrapperInjection().getOrElse(DEFAULT_FORCE_VOLLEY_INJECTION),
                    swazzlerExtension.getDisableDependencyInjection().getOrElse(DEFAULT_DISABLE_DEPENDENCY_INJECTION),
                    swazzlerExtension.getDisableRNBundleRetriever().getOrElse(DEFAULT_DISABLE_RN_BUNDLE_RETRIEVER),
                    swazzlerExtension.getEncodeExtractedFileNames().getOrElse(DEFAULT_ENCODE_EXTRACTED_FILE_NAMES),
                    swazzlerExtension.getJarSkipList().getOrElse(DEFAULT_JAR_SKIP_LIST),
                    swazzlerExtension.getClassSkipList().getOrElse(DEFAULT_CLASS_SKIP_LIST),
                    disabledSwazzlingVariants,
                    swazzlerExtension.getUseNewDependencyInstaller().getOrElse(DEFAULT_USE_NEW_DEPENDENCY_INSTALLER),
                    swazzlerExtension.getInstrumentOkHttp().getOrElse(DEFAULT_INSTRUMENT_OKHTTP),
                    swazzlerExtension.getInstrumentVolley().getOrElse(DEFAULT_INSTRUMENT_VOLLEY),
                    swazzlerExtension.getInstrumentOnClick().getOrElse(DEFAULT_INSTRUMENT_ON_CLICK),
                    swazzlerExtension.getInstrumentOnLongClick().getOrElse(DEFAULT_INSTRUMENT_ON_LONG_CLICK),
                    swazzlerExtension.getInstrumentWebview().getOrElse(DEFAULT_INSTRUMENT_WEBVIEW)
            );

        } catch (Exception e) {
            // The fallback drops everything read so far, including the disabled variants resolved
            // above.
            logger.error("There was an error loading the Swazzler configuration.\nFalling back to default logic.", e);
            return SwazzlerConfiguration.ofDefault();
        }
    }

    /**
     * @return a new instance of SwazzlerConfiguration with default values
     */
    public static SwazzlerConfiguration ofDefault() {
        // Every argument is a static default, so all fields are non-null and the getters never
        // need their null branch for this instance.
        return new SwazzlerConfiguration(
                DEFAULT_FORCE_INCREMENTAL_OVERWRITE,
                DEFAULT_FORCE_OKHTTP_INJECTION,
                DEFAULT_FORCE_VOLLEY_INJECTION,
                DEFAULT_DISABLE_DEPENDENCY_INJECTION,
                DEFAULT_DISABLE_RN_BUNDLE_RETRIEVER,
                DEFAULT_ENCODE_EXTRACTED_FILE_NAMES,
                DEFAULT_JAR_SKIP_LIST,
                DEFAULT_CLASS_SKIP_LIST,
                DEFAULT_DISABLED_SWAZZLING_VARIANTS,
                DEFAULT_USE_NEW_DEPENDENCY_INSTALLER,
                DEFAULT_INSTRUMENT_OKHTTP,
                DEFAULT_INSTRUMENT_VOLLEY,
                DEFAULT_INSTRUMENT_ON_CLICK,
                DEFAULT_INSTRUMENT_ON_LONG_CLICK,
                DEFAULT_INSTRUMENT_WEBVIEW);
    }

    /**
     * Checks whether the given variant name is among the variants disabled for swazzling.
     *
     * @param variant Name of variant to check for
     * @return true if variant passed is present in the disabled variants configuration
     */
    public boolean isSwazzlingDisabledForVariant(String variant) {
        // The query is lowercased before the lookup: "FreeDebug" is looked up as "freedebug". A
        // null variant throws NullPointerException from toLowerCase.
        return disabledSwazzlingVariants.contains(variant.toLowerCase());
    }

    /**
     * This and the following getters share one pattern: the stored value if non-null, otherwise
     * the class default for that flag.
     */
    public boolean isForceIncrementalOverwrite() {
        return (this.forceIncrementalOverwrite != null) ? this.forceIncrementalOverwrite : DEFAULT_FORCE_INCREMENTAL_OVERWRITE;
    }

    public boolean isForceOkHttpWrapperInjection() {
        return (this.forceOkHttpWrapperInjection != null) ? this.forceOkHttpWrapperInjection : DEFAULT_FORCE_OKHTTP_INJECTION;
    }

    public boolean isForceVolleyWrapperInjection() {
        return (this.forceVolleyWrapperInjection != null) ? this.forceVolleyWrapperInjection : DEFAULT_FORCE_VOLLEY_INJECTION;
    }

    public boolean shouldUseNewDependencyInstaller() {
        return (this.useNewDependencyInstaller != null) ? this.useNewDependencyInstaller : DEFAULT_USE_NEW_DEPENDENCY_INSTALLER;
    }

    /**
     * Returns a boxed Boolean, unlike the primitive getters above. The value is never null,
     * because a null field is replaced by a non-null default.
     */
    public Boolean shouldInstrumentOkHttp() {
        return (this.instrumentOkHttp != null) ? this.instrumentOkHttp : DEFAULT_INSTRUMENT_OKHTTP;
    }

    public Boolean shouldInstrumentVolley() {
        return (this.instrumentVolley != null) ? this.instrumentVolley : DEFAULT_INSTRUMENT_VOLLEY;
    }

    public Boolean shouldInstrumentOnClick() {
        return (this.instrumentOnClick != null) ? this.instrumentOnClick : DEFAULT_INSTRUMENT_ON_CLICK;
    }

    public Boolean shouldInstrumentOnLongClick() {
        return (this.instrumentOnLongClick != null) ? this.instrumentOnLongClick : DEFAULT_INSTRUMENT_ON_LONG_CLICK;
    }

    public Boolean shouldInstrumentWebview() {
        return (this.instrumentWebview != null) ? this.instrumentWebview : DEFAULT_INSTRUMENT_WEBVIEW;
    }

    public boolean isDependencyInjectionDisabled() {
        return (this.disabledDependencyInjection != null) ? this.disabledDependencyInjection : DEFAULT_DISABLE_DEPENDENCY_INJECTION;
    }

    public Boolean isRnBundleRetrieverDisabled() {
        return (this.disabledRnBundleRetriever != null) ? this.disabledRnBundleRetriever : DEFAULT_DISABLE_RN_BUNDLE_RETRIEVER;
    }

    public boolean shouldEncodeFileNames() {
        return (this.encodeExtractedFileNames != null) ? this.encodeExtractedFileNames : DEFAULT_ENCODE_EXTRACTED_FILE_NAMES;
    }

    /**
     * Asks the jar filter built from the jar skip list, which is always empty when the JSON path
     * was used.
     */
    @Deprecated
    public boolean shouldSkipSwazzlingJar(String jarName) {
        return swazzleJarFilter.shouldSkip(jarName);
    }

    /**
     * Gives callers the class filter itself, for checks that go beyond shouldSkipSwazzlingClass.
     */
    public SwazzleFilter getSwazzleClassFilter() {
        return swazzleClassFilter;
    }
    public boolean shouldSkipSwazzlingClass(String className) {
        return swazzleClassFilter.shouldSkip(className);
    }


    /**
     * POJO for loading configuration file from src/main directory. Is using the swazzler-config.json
     * file for configuration.
     * @deprecated use swazzlerExtension in build.gradle to configure Swazzler.
     */
    @Deprecated
    private static class SwazzleJsonConfiguration {

        /**
         * The file is looked up only directly inside the project's src/main directory.
         */
        private static final String SWAZZLER_CONFIG_FILE_NAME = "swazzler-config.json";
        private static final Logger logger = Logger.newLogger(SwazzleJsonConfiguration.class);

        /**
         * Each field stays null when its key is absent from the JSON, so the outer class can tell
         * "not set" apart from an explicit false.
         */
        private final Boolean forceIncrementalOverwrite;
        private final Boolean forceOkHttpWrapperInjection;
        private final Boolean forceVolleyWrapperInjection;
        private final Boolean disableDependencyInjection;
        private final Boolean disableRnBundleRetriever;
        private final Boolean encodeExtractedFileNames;

        private SwazzleJsonConfiguration(
                final Boolean forceIncrementalOverwrite, final Boolean forceOkHttpWrapperInjection,
                final Boolean forceVolleyWrapperInjection, final Boolean disableDependencyInjection,
                final Boolean disableRnBundleRetriever, final Boolean encodeExtractedFileNames) {
            this.forceIncrementalOverwrite = forceIncrementalOverwrite;
            this.forceOkHttpWrapperInjection = forceOkHttpWrapperInjection;
            this.forceVolleyWrapperInjection = forceVolleyWrapperInjection;
            this.disableDependencyInjection = disableDependencyInjection;
            this.disableRnBundleRetriever = disableRnBundleRetriever;
            this.encodeExtractedFileNames = encodeExtractedFileNames;
        }


        /**
         * Retrieves the custom configurations set for Swazzle via a predefined config file. If the file doesn't exist
         * the method returns null.
         *
         * @param project - The project instance the custom configuration file is located. Must not be null.
         * @return the configuration or null if the file doesn't exist or can't be read.
         */
        public static SwazzleJsonConfiguration getConfiguration(final Project project) {
            // Validate.notNull throws NullPointerException with this message. It runs outside the
            // try below, so it escapes to the caller.
            Validate.notNull(project, "Project is null.");
            // A null result means the file is absent, which returns null without any logging.
            final File configurationFile = getConfigFile(project);
            if (configurationFile != null) {
                SwazzleJsonConfiguration configuration = null;
                // Try-with-resources closes the reader, and so the file, whether or not parsing
                // succeeds.
                try (JsonReader jsonReader = new JsonReader(new FileReader(configurationFile))) {
                    final Gson gson = new GsonBuilder()
                            .registerTypeAdapter(SwazzleJsonConfiguration.class, new SwazzleJsonConfigurationDeserializer())
                            .create();
                    // The registered deserializer takes over from Gson's reflective binding, so
                    // only the six known keys are read and any other key is ignored.
                    configuration = gson.fromJson(jsonReader, SwazzleJsonConfiguration.class);
                    // Logged only after fromJson returns. A failed parse skips this message.
                    logger.info(String.format("Custom Swazzle configuration found at {%s}.", configurationFile.getPath()));
                } catch (IOException | NullPointerException e) {
                    logger.error(String.format("Failed to build swazzle configuration from file {%s}.", configurationFile.getPath()), e);
                }
                // Null after a caught failure, which makes buildFrom use the extension instead.
                return configuration;
            }
            return null;
        }

        private static File getConfigFile(final Project project) {
            // The base path is the project directory plus "/src/main", joined as a string with
            // forward slashes.
            final String basePath = String.format("%s/src/main", project.getProjectDir().getPath());
            final File projectDir = new File(basePath);
            // The directory is checked first, and the file only inside it. If either is missing,
            // null tells the caller there is no JSON configuration.
            if (projectDir.exists()) {
                final File configFile = new File(String.format("%s/%s", basePath, SWAZZLER_CONFIG_FILE_NAME));
                if (configFile.exists()) {
                    return configFile;
                }
            }
            return null;
        }

        /**
         * Maps the snake_case JSON keys to the six flags, rejecting values that Gson cannot read
         * as a boolean.
         */
        public static class SwazzleJsonConfigurationDeserializer implements JsonDeserializer<SwazzleJsonConfiguration> {

            private static final String FORCE_INCREMENTAL_OVERWRITE_KEY = "force_incremental_overwrite";
            private static final String FORCE_OKHTTP_WRAPPER_INJECTION = "force_okhttp_wrapper_injection";
            private static final String FORCE_VOLLEY_WRAPPER_INJECTION = "force_volley_wrapper_injection";
            private static final String DISABLE_DEPENDENCY_INJECTION = "disable_dependency_injection";
            private static final String DISABLE_RN_BUNDLE_RETRIEVER = "disable_rn_bundle_retriever";
            private static final String ENCODE_EXTRACTED_FILE_NAMES = "encode_extracted_file_names";

            @Override
            public SwazzleJsonConfiguration deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
                // A root that is not a JSON object throws here, outside the per-key try blocks, so
                // it is not wrapped in a SwazzlerException.
                final JsonObject jsonObject = json.getAsJsonObject();

                // Null marks a key as absent. It is passed through unchanged, and the outer
                // getters replace it with the default.
                Boolean forceIncrementalOverwrite = null;
                Boolean forceOkHttpWrapperInjection = null;
                Boolean forceVolleyWrapperInjection = null;
                Boolean disableDependencyInjection = null;
                Boolean disableRnBundleRetriever = null;
                Boolean encodeExtractedFileNames = null;


                // Each key is parsed in its own try so the error names the failing key, and the
                // first bad key stops parsing. Gson's getAsBoolean parses a string primitive with
                // Boolean.parseBoolean, so "yes" reads as false, while null, object and array
                // values throw.
                try {
                    if (jsonObject.has(FORCE_INCREMENTAL_OVERWRITE_KEY)) {
                        forceIncrementalOverwrite = jsonObject.get(FORCE_INCREMENTAL_OVERWRITE_KEY)
                                .getAsBoolean();
                    }
                } catch (Exception e) {
                    throw new SwazzlerException(String.format("An error occurred when reading %s: %s", FORCE_INCREMENTAL_OVERWRITE_KEY, e.getLocalizedMessage()));
                }

                try {
                    if (jsonObject.has(FORCE_OKHTTP_WRAPPER_INJECTION)) {
                        forceOkHttpWrapperInjection = jsonObject.get(FORCE_OKHTTP_WRAPPER_INJECTION)
                                .getAsBoolean();
                    }
                } catch (Exception e) {
                    throw new SwazzlerException(String.format("An error occurred when reading %s: %s", FORCE_OKHTTP_WRAPPER_INJECTION, e.getLocalizedMessage()));
                }

                try {
                    if (jsonObject.has(FORCE_VOLLEY_WRAPPER_INJECTION)) {
                        forceVolleyWrapperInjection = jsonObject.get(FORCE_VOLLEY_WRAPPER_INJECTION)
                                .getAsBoolean();
                    }
                } catch (Exception e) {
                    throw new SwazzlerException(String.format("An error occurred when reading %s: %s", FORCE_VOLLEY_WRAPPER_INJECTION, e.getLocalizedMessage()));
                }

                try {
                    if (jsonObject.has(DISABLE_DEPENDENCY_INJECTION)) {
                        disableDependencyInjection = jsonObject.get(DISABLE_DEPENDENCY_INJECTION)
                                .getAsBoolean();
                    }
                } catch (Exception e) {
                    throw new SwazzlerException(String.format("An error occurred when reading %s: %s", DISABLE_DEPENDENCY_INJECTION, e.getLocalizedMessage()));
                }

                try {
                    if (jsonObject.has(DISABLE_RN_BUNDLE_RETRIEVER)) {
                        disableRnBundleRetriever = jsonObject.get(DISABLE_RN_BUNDLE_RETRIEVER)
                                .getAsBoolean();
                    }
                } catch (Exception e) {
                    throw new SwazzlerException(String.format("An error occurred when reading %s: %s", DISABLE_RN_BUNDLE_RETRIEVER, e.getLocalizedMessage()));
                }

                try {
                    if (jsonObject.has(ENCODE_EXTRACTED_FILE_NAMES)) {
                        encodeExtractedFileNames = jsonObject.get(ENCODE_EXTRACTED_FILE_NAMES)
                                .getAsBoolean();
                    }
                } catch (Exception e) {
                    throw new SwazzlerException(String.format("An error occurred when reading %s: %s", ENCODE_EXTRACTED_FILE_NAMES, e.getLocalizedMessage()));
                }


                // The keys may appear in any order or not at all. A file holding only {} gives an
                // instance with all six fields null.
                return new SwazzleJsonConfiguration(
                        forceIncrementalOverwrite,
                        forceOkHttpWrapperInjection,
                        forceVolleyWrapperInjection,
                        disableDependencyInjection,
                        disableRnBundleRetriever,
                        encodeExtractedFileNames);
            }
        }
    }
}

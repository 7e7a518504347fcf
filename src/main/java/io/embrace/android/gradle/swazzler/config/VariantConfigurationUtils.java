package io.embrace.android.gradle.swazzler.config;

import com.android.build.gradle.api.ApplicationVariant;
import com.android.builder.model.ProductFlavor;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonReader;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.SwazzlerException;
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtension;
import io.embrace.android.gradle.swazzler.plugin.task.TaskException;
import io.embrace.android.gradle.swazzler.service.sentry.SentryManager;
import io.embrace.android.gradle.swazzler.util.VariantUtils;
import io.sentry.SentryLevel;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

import org.gradle.api.Project;

public class VariantConfigurationUtils {
    /**
     * Environment variable key for api token
     */
    public static final String EMBRACE_API_TOKEN_ENV_KEY = "EMBRACE_API_TOKEN";

    private static final String CONFIG_FILE_NAME = "embrace-config.json";
    private static final String EMBRACE_CONFIG_DOCS_URL = "https://embrace.io/docs/android/integration/add-embrace-sdk/#add-the-config-file";
    private static final Logger logger = Logger.newLogger(VariantConfigurationUtils.class);

    private static final int API_TOKEN_LENGTH = 32;
    private static final int APP_ID_LENGTH = 5;

    /**
     * Builds the {@link VariantConfiguration} for the provided {@link ApplicationVariant}.
     * The configuration is built by leveraging the {@link EmbraceExtension} defined in the target application
     * build.gradle file. If there is a config file found, it will be parsed for the configuration values.
     * Check {@link VariantConfigurationUtils#retrieveConfigFile(ApplicationVariant, String)} for
     * more info on file retrieval.
     */
    public static VariantConfiguration buildConfigForVariant(Project project,
                                                            ApplicationVariant variant,
                                                            EmbraceExtension embraceExtension) {
        String projectDirPath = project.getProjectDir().getPath();

        // Search for custom directory path to build configuration for this variant
        File configFile = retrieveConfigFile(variant, projectDirPath);

        return buildVariantConfig(variant, configFile, embraceExtension);
    }

    /**
     * Returns the config file that should be used for the given variant.
     * <p>
     * The file search order is:
     * 1. Variant
     * 2. Flavor
     * 3. Product Flavor
     * 4. Build Type
     * 5. Default Location
     * <p>
     * A config file is considered valid if the complete path to where it should reside exists:
     * For example, looking for the "staging" flavor, we expect the following paths to exist:
     * - /app/src/staging
     * - /app/src/staging/embrace-config.json
     * <p>
     * If the config file is found, the search stops and that is returned as a valid config file.
     *
     * @param variant        the variant for which we are looking for the config file.
     * @param projectDirPath the path of the project directory.
     * @return the found config file or null if none is found.
     */
    private static File retrieveConfigFile(ApplicationVariant variant, String projectDirPath) {
        String defaultConfigFileDirPath = String.format("%s/src/main", projectDirPath);

        // First, check under the variant directory (/app/src/<variant-name>)
        // If not found, check under the flavor directory (/app/src/<flavor-name>)
        // If not found, check under the product flavor directory (/app/src/<product-flavor>)
        // If not found, check under the build type directory (/app/src/<build-type>)
        // If not found, check under the default location (/app/src/main)

        // Variant
        String desc = "variant";
        logger.debug(String.format("Attempting to find the Embrace config file for %s: %s", desc, variant.getName()));
        // Order matters: the most specific directory is tried first and the first hit returns, so
        // a variant-level file shadows flavor, build type and src/main files. For variant
        // "stagingDebug" this checks <project>/src/stagingDebug before <project>/src/staging.
        String configFileDirPath = fullConfigFilePath(projectDirPath, variant.getName());
        if (configFileExists(configFileDirPath)) {
            File configFile = new File(String.format("%s/%s", configFileDirPath, CONFIG_FILE_NAME));
            desc = String.format("%s %s", variant.getName(), desc);
            logger.info(String.format("Embrace config file found for %s in %s", desc, configFile.getAbsolutePath()));
            return configFile;
        } else {
            logger.debug(String.format("Did not find Embrace config file for %s %s in %s", desc, variant.getName(), configFileDirPath));
        }

        // Flavor
        desc = "flavor";
        String flavor = variant.getFlavorName();
        if (flavor != null && !flavor.isEmpty()) {
            logger.debug(String.format("Attempting to find the Embrace config file for %s %s", desc, variant.getFlavorName()));

            configFileDirPath = fullConfigFilePath(projectDirPath, flavor);

            if (configFileExists(configFileDirPath)) {
                File configFile = new File(String.format("%s/%s", configFileDirPath, CONFIG_FILE_NAME));
                desc = String.format("%s %s", flavor, desc);
                logger.info(String.format("Embrace config file found for %s in %s", desc, configFile.getAbsolutePath()));
                return configFile;
            } else {
                logger.debug(String.format("Did not find Embrace config file for %s %s in %s", desc, flavor, configFileDirPath));
            }
        } else {
            logger.debug("Skipping looking for " + desc + " config file since no " + desc + "s detected.");
        }

        // Product flavor
        desc = "product flavor";
        List<ProductFlavor> productFlavors = variant.getProductFlavors();
        // Product flavors are tried in the order the variant lists them, one per dimension, and
        // the first dimension whose directory holds a file wins; later dimensions are never
        // consulted once a match is found.
        if (productFlavors != null && !productFlavors.isEmpty()) {
            for (ProductFlavor pf : productFlavors) {
                flavor = pf.getName();
                logger.debug(String.format("Attempting to find the Embrace config file using product flavor %s from %s dimension", pf.getName(), pf.getDimension()));
                // Flavors with a null or empty name are skipped, since the path would otherwise
                // resolve to <project>/src/ itself.
                if (flavor != null && !flavor.isEmpty()) {
                    configFileDirPath = fullConfigFilePath(projectDirPath, flavor);
                    if (configFileExists(configFileDirPath)) {
                        File configFile = new File(String.format("%s/%s", configFileDirPath, CONFIG_FILE_NAME));
                        desc = String.format("%s %s from %s dimension", flavor, desc, pf.getDimension());
                        logger.info(String.format("Embrace config file found for %s in %s", desc, configFile.getAbsolutePath()));
                        return configFile;
                    } else {
                        logger.debug(String.format("Did not find Embrace config file for %s %s from %s dimension in %s", desc, flavor, pf.getDimension(), configFileDirPath));
                    }
                }
            }
        } else {
            logger.debug("Skipping looking for " + desc + " config file since no " + desc + "s detected.");
        }

        // Build type
        desc = "build type";
        String buildType = variant.getBuildType().getName();
        configFileDirPath = fullConfigFilePath(projectDirPath, buildType);
        logger.debug(String.format("Attempting to find the Embrace config file for %s %s", desc, buildType));
        if (configFileExists(configFileDirPath)) {
            File configFile = new File(String.format("%s/%s", configFileDirPath, CONFIG_FILE_NAME));
            desc = String.format("%s %s", variant.getBuildType().getName(), desc);
            logger.info(String.format("Embrace config file found for %s in %s", desc, configFile.getAbsolutePath()));
            return configFile;
        } else {
            logger.debug(String.format("Did not find Embrace config file for %s %s in %s", desc, buildType, configFileDirPath));
        }

        // Default location
        logger.debug("Attempting to find Embrace config file from default location.");
        if (configFileExists(defaultConfigFileDirPath)) {
            File configFile = new File(String.format("%s/%s", defaultConfigFileDirPath, CONFIG_FILE_NAME));
            logger.info(String.format("Default Embrace config file found in %s", configFile.getAbsolutePath()));
            return configFile;
        } else {
            logger.info("Did not find Embrace config file in default location.");
        }

        // Null tells buildVariantConfig to fall back to the Gradle extension instead of the config
        // file.
        return null;
    }

    private static String fullConfigFilePath(String projectDirPath, String path) {
        return String.format("%s/src/%s", projectDirPath, path);
    }

    /**
     * Both the source-set directory and the file inside it must exist; a directory without
     * embrace-config.json does not stop the search, which falls through to the next, more general
     * location.
     */
    private static boolean configFileExists(String path) {
        if (new File(path).exists()) {
            File configFile = new File(String.format("%s/%s", path, CONFIG_FILE_NAME));
            return configFile.exists();
        } else {
            return false;
        }
    }

    /**
     * Builds the {@link VariantConfiguration} for the target variant. If there is a config file found,
     * it will be parsed for the configuration values. If no configFile is found, the values are
     * loaded from the {@link EmbraceExtension}. The method will throw an exception in case the configuration
     * is missing or not properly configured.
     *
     * @param variant         the {@link ApplicationVariant} to be used to find the custom configuration
     * @param configFile      the config file containing the Embrace configuration for the target variant.
     * @param embraceExtension the Embrace extension declared in the gradle settings.
     * @return the {@link VariantConfiguration} configured for the target {@link ApplicationVariant}.
     */
    private static VariantConfiguration buildVariantConfig(ApplicationVariant variant,
                                                           File configFile,
                                                           EmbraceExtension embraceExtension) {
        // Every failure from either source, including the IllegalArgumentExceptions thrown for
        // missing app_id or api_token, is wrapped in one TaskException so the build fails with a
        // single message prefix.
        try {
            VariantConfiguration configuration;
            if (configFile != null) {
                configuration = buildVariantConfigurationFromConfigFile(configFile, variant);
            } else {
                configuration = buildVariantConfigurationFromGradleExtension(variant, embraceExtension);
            }

            // Tags are set only after a configuration has been fully built and validated, so they
            // always carry a non-null app id and token.
            SentryManager.setAppSentryTags(configuration.getApiToken(), configuration.getAppId(), variant.getName());

            return configuration;
        } catch (Exception ex) {
            throw new TaskException(
                    String.format("An error occurred while loading the Embrace configuration: %s",
                            ex.getLocalizedMessage()),
                    ex
            );
        }
    }

    /**
     * Returns the {@link VariantConfiguration} built by parsing the JSON configuration from the provided file.
     * If any of the required configurations is missing (i.e. app Id or apiToken) it throws an exception.
     */
    private static VariantConfiguration buildVariantConfigurationFromConfigFile(File configFile, ApplicationVariant variant) throws IOException {
        logger.info("Attempting to build config from Embrace config file.");
        try (JsonReader reader = new JsonReader(new FileReader(configFile))) {
            GsonBuilder builder = new GsonBuilder();
            builder.registerTypeAdapter(VariantConfiguration.class,
                                        new VariantConfigurationDeserializer(logger, variant.getName(), variant.getVersionName()));

            VariantConfiguration configuration;
            try {
                configuration = builder.create().fromJson(reader, VariantConfiguration.class);
            } catch (JsonParseException e) {
                String jsonError;
                // Gson often wraps the underlying parse error, so the cause's message is preferred
                // because it is usually the one that names the offending position.
                if (e.getCause() != null) {
                    jsonError = e.getCause().getLocalizedMessage();
                } else {
                    jsonError = e.getLocalizedMessage();
                }
                throw new IllegalArgumentException(
                        String.format("Embrace config file %s contains invalid JSON: %s",
                                configFile.getAbsoluteFile(),
                                jsonError));
            } catch (SwazzlerException e) {
                throw new IllegalArgumentException(
                        String.format("Field could not be parsed in Embrace config file %s: %s",
                                configFile.getAbsoluteFile(),
                                e.getLocalizedMessage()
                        )
                );
            }


             // Make sure the configuration is filled in with the expected values.
            if (configuration == null) {
                // Gson returns null for an empty document, which is why an existing but empty file
                // is reported rather than a null configuration being passed on.
                throw new IllegalArgumentException(String.format("Embrace config file %s exists but is empty.", configFile.getAbsolutePath()));
            } else if (configuration.getAppId() == null || configuration.getAppId().isEmpty()) {
                throw new IllegalArgumentException(String.format("app_id is missing or empty in the configuration file. Please make sure it exists in %s.\n" +
                                                                         "You can also check our documentation to get more information about the configuration file %s",
                                                                 configFile.getAbsoluteFile(),
                                                                 EMBRACE_CONFIG_DOCS_URL));
            } else if (configuration.getAppId().length() != APP_ID_LENGTH) {
                throw new IllegalArgumentException(String.format("app_id must contain %s characters. Please make sure it exists in %s.\n" +
                                                                         "You can also check our documentation to get more information about the configuration file %s",
                                                                 APP_ID_LENGTH,
                                                                 configFile.getAbsoluteFile(),
                                                                 EMBRACE_CONFIG_DOCS_URL));
            }

            // fall back to the api token from the environment variable when the config one is not valid.
            String envApiToken = System.getenv(EMBRACE_API_TOKEN_ENV_KEY);
            String configApiToken = configuration.getApiToken();
            // A config token of any length other than 32 counts as unusable, so the environment
            // variable replaces it when set; the environment value itself is not length-checked.
            // With both present and the config token valid, the config token wins and only a
            // warning is logged.
            if (configApiToken == null || configApiToken.length() != API_TOKEN_LENGTH) {
                if (envApiToken == null || envApiToken.isEmpty()) {
                    // Reached only when no environment token exists: a null or empty config token
                    // gets the "missing" message, while a non-empty token of the wrong length, for
                    // example 31 characters, gets the length message.
                    if (configApiToken == null || configApiToken.isEmpty()) {
                        throw new IllegalArgumentException(String.format("api_token in %s is missing or empty.\n" +
                                                                                 "You can also check our documentation to get more information about the configuration file %s",
                                                                         configFile.getAbsoluteFile(),
                                                                         EMBRACE_CONFIG_DOCS_URL));
                    } else {
                        throw new IllegalArgumentException(String.format("api_token in %s must contain %s characters.\n" +
                                                                                 "You can also check our documentation to get more information about the configuration file %s",
                                                                         configFile.getAbsoluteFile(),
                                                                         API_TOKEN_LENGTH,
                                                                         EMBRACE_CONFIG_DOCS_URL));
                    }
                } else {
                    logger.debug("Attempting to use the api token read from environment.");
                    // VariantConfiguration is replaced through copy with every field carried over
                    // except the token, so the environment token is the only value that changes.
                    configuration = configuration.copy(configuration.getAppId(), envApiToken, configuration.getNdkEnabled(),
                                                       configuration.getSdkConfig(), configuration.getUnityConfig(),
                                                       configuration.getVariantName(), configuration.getVariantVersion());
                }
            } else if (envApiToken != null && !envApiToken.isEmpty()) {
                logger.warn("Warning: api token environment variable and a config value were set. Attempting to use the config api token.");
            }

            return configuration;
        }
    }

    /**
     * Returns the {@link VariantConfiguration} built by parsing the values from the provided gradle configuration.
     * If any of the required configurations is missing (i.e. app Id or apiToken) it throws an exception.
     */
    private static VariantConfiguration buildVariantConfigurationFromGradleExtension(ApplicationVariant variant,
                                                                                     EmbraceExtension embraceExtension) {
        logger.info("Attempting to build Embrace config from gradle settings.");
        // Only the extension path needs this check; when a config file is found the extension is
        // never consulted, so a null extension is acceptable there.
        if (embraceExtension == null) {
            throw new NullPointerException("Failed to find Embrace config. Must be declared in the Embrace config file or Gradle config settings.");
        }

        // Read the appId for this variant from the extension
        String appId = VariantUtils.getAppIdForVariant(embraceExtension, variant);
        // Unlike the config-file path, the app id from the extension is checked only for null or
        // empty, not for its 5-character length.
        if (appId == null || appId.isEmpty()) {
            throw new IllegalArgumentException("appId cannot be null or omitted. Must be declared in the Embrace config file or Gradle config settings.");
        }

        // retrieve the api token from the extension or env
        String apiToken = System.getenv(EMBRACE_API_TOKEN_ENV_KEY);
        // Precedence here is the reverse of the config-file path: a non-empty extension token
        // always beats the environment variable, and the environment value is used only when the
        // extension token is null, unset or empty.
        if (embraceExtension.getApiToken() != null && embraceExtension.getApiToken().isPresent() && !embraceExtension.getApiToken().get().isEmpty()) {
            if (apiToken != null && !apiToken.isEmpty()) {
                logger.warn("Warning: api token environment variable and an embrace extension value were set. Attempting to use the embrace extension api token.");
            }
            apiToken = embraceExtension.getApiToken().get();
        } else if (apiToken == null || apiToken.isEmpty()) {
            throw new IllegalArgumentException("apiToken cannot be null or omitted. Must be declared in the Embrace config file or Gradle config settings.");
        } else {
            logger.debug("Attempting to use the api token read from environment.");
        }

        // check for deprecated network config
        if (embraceExtension.getNetwork() != null && ((embraceExtension.getNetwork().getDefaultCaptureLimit() != null || !embraceExtension.getNetwork().getDomains().isEmpty()))) {
            logger.warn("Networking configuration via the Embrace extension is deprecated. " +
                                "Please use an embrace-config.json file to set network configurations.");
            SentryManager.getInstance().sendEvent(
                    SentryLevel.WARNING,
                    "Deprecated config detected. Using Networking configuration via the Embrace extension.",
                    appId,
                    "5.9.0",
                    variant.getName());
        }

        // check for deprecated session config
        if (embraceExtension.getSession() != null && embraceExtension.getSession().getMaxSessionSeconds() != null) {
            logger.warn("Session configuration via the Embrace extension is deprecated. " +
                                "Please use an embrace-config.json file to set session configurations.");
            SentryManager.getInstance().sendEvent(
                    SentryLevel.WARNING,
                    "Deprecated config detected. Using Session configuration via the Embrace extension.",
                    appId,
                    "5.9.0",
                    variant.getName());
        }

        logger.info("Embrace config built from gradle config.");
        // NDK, SDK and Unity settings are left null because the extension path carries no such
        // values; only the file path can supply them.
        return new VariantConfiguration(
                appId,
                apiToken,
                null,
                null,
                null,
                variant.getName(),
                variant.getVersionName());
    }
}

/*
 * Works out where React Native build outputs sit on disk for a variant: the generated source map,
 * the JavaScript bundle file, and a folder for bundle files. Each method builds its path from the
 * project's build directory and the variant's names. The React Native methods read overrides from
 * the project's react property, which is cast to a map of settings. The bundle lookup falls back
 * to the generated assets folders of the variant's bundling task, and finally to a bare file name.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.plugin.model.VariantData;
import io.embrace.android.gradle.swazzler.util.FileUtils;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.file.FileCollection;

/**
 * Platform-specific  source map finder.
 */
public class RnSourcemapPathFinder {
    /**
     * Fixed map file name that getSourceMapFile looks up for projects that are not React Native.
     */
    private static final String SOURCE_MAP_NAME = "android-embrace.bundle.map";

    /**
     * Map name used when the react settings give no usable bundleAssetName.
     */
    private static final String DEFAULT_REACT_NATIVE_SOURCE_MAP_NAME = "index.android.bundle.map";

    /**
     * Property read from the variant's bundling task to get its output folders when the react
     * settings name no bundle directory.
     */
    private static final String GENERATED_ASSETS_FOLDERS = "generatedAssetsFolders";

    /**
     * Name of the project property that holds the React Native settings map; it is also a path
     * segment of the React Native source map folder.
     */
    private static final String REACT_PROPERTY = "react";

    /**
     * Key in the react settings map for the bundle file name; the source map name is this value
     * with .map appended.
     */
    private static final String BUNDLE_ASSET_NAME = "bundleAssetName";

    /**
     * Bundle file name used when the react settings give no bundleAssetName.
     */
    private static final String DEFAULT_BUNDLE_NAME = "index.android.bundle";

    private static final Logger logger = Logger.newLogger(RnSourcemapPathFinder.class);

    /**
     * Find source map file for React Native.
     *
     * @param project     The {@link Project}.
     * @param variantData The {@link VariantData}.
     * @return The {@link File} object pointing to the source map file.
     */
    File getSourceMapFileReactNative(Project project, VariantData variantData) {
        String path = project.getBuildDir().getPath();
        String dirName = variantData.getDirName();
        // Example: build directory /app/build and a variant dirName of release give
        // /app/build/generated/sourcemaps/react/release.
        String sourceMapsDirPath = String.format("%s/generated/sourcemaps/%s/%s",
                path, REACT_PROPERTY, dirName);
        String sourceMapFile = DEFAULT_REACT_NATIVE_SOURCE_MAP_NAME;
        // A project without the react property keeps the default map name.
        Map<String, ?> reactProps = ((Map<String, ?>) project.findProperty(REACT_PROPERTY));
        if (reactProps != null && reactProps.containsKey(BUNDLE_ASSET_NAME)) {
            String bundleAssetName = (String) reactProps.get(BUNDLE_ASSET_NAME);
            // Null and empty names keep the default, so a blank setting cannot reduce the file
            // name to just .map.
            if (bundleAssetName != null && !"".equals(bundleAssetName)) {
                // For example, a bundleAssetName of main.jsbundle yields main.jsbundle.map.
                sourceMapFile = bundleAssetName + ".map";
            }
        }
        return FileUtils.getFileAtPath(String.format("%s/%s", sourceMapsDirPath, sourceMapFile));
    }

    /**
     * Find source map file with fixed file name, for non-React Native projects.
     *
     * @param project The {@link Project}.
     * @return The {@link File} object pointing to the source map file.
     */
    File getSourceMapFile(Project project) {
        String path = project.getBuildDir().getPath();
        String sourceMapsDirPath = String.format("%s/generated/sourcemaps", path);
        logger.debug(String.format("Source map file path=%s", sourceMapsDirPath));
        String filePath = String.format("%s/%s", sourceMapsDirPath, SOURCE_MAP_NAME);
        return FileUtils.getFileAtPath(filePath);
    }

    /**
     * Finds the JavaScript bundle file for the variant. The directory comes from the react
     * settings key jsBundleDir plus the capitalized variant name; failing that, from the
     * generatedAssetsFolders of the project property bundle<Variant>JsAndAssets; failing both, it
     * stays empty. The file name comes from bundleAssetName, or else index.android.bundle.
     */
    File getBundleFile(Project project, VariantData variantData) {
        String bundleAssetName = DEFAULT_BUNDLE_NAME;
        String jsBundleDir = "";
        // Example: variant release gives the keys bundleReleaseJsAndAssets and jsBundleDirRelease.
        String variantName = StringUtils.capitalize(variantData.getName());
        String bundleJsAssetsName = String.format("bundle%sJsAndAssets", variantName);
        String jsBundleDirName = String.format("jsBundleDir%s", variantName);
        logger.debug(String.format("bundleJsAssetsName=%s / jsBundleDirName=%s", bundleJsAssetsName, jsBundleDirName));

        if (project.hasProperty(REACT_PROPERTY)) {
            logger.debug("Project has react properties");
            // project.property is called only after hasProperty, because Gradle throws on a
            // missing property.
            Map<String, ?> reactProps = ((Map<String, ?>) project.property(REACT_PROPERTY));
            if (reactProps != null && reactProps.containsKey(jsBundleDirName)) {
                jsBundleDir = reactProps.get(jsBundleDirName).toString();
                logger.debug(String.format("jsBundleDir=%s", jsBundleDir));
            }
            if (reactProps != null && reactProps.containsKey(BUNDLE_ASSET_NAME)) {
                bundleAssetName = reactProps.get(BUNDLE_ASSET_NAME).toString();
                logger.debug(String.format("bundleAssetName=%s", bundleAssetName));
            }
        } else {
            logger.debug("Project does not have react properties");
        }

        // The task fallback runs only when the react settings gave no directory.
        if (jsBundleDir.equals("")) {
            if (project.hasProperty(bundleJsAssetsName)) {
                // The project property is taken to be the bundling task itself; its
                // generatedAssetsFolders collection is turned into one string with getAsPath.
                Task task = (Task) project.property(bundleJsAssetsName);
                if (task.hasProperty(GENERATED_ASSETS_FOLDERS)) {
                    FileCollection generatedAssetsFolders = (FileCollection) task.property(GENERATED_ASSETS_FOLDERS);
                    jsBundleDir = generatedAssetsFolders.getAsPath();
                    logger.info(String.format("A custom bundle path wasn't found, " +
                            "it will be retrieved from the assets folder=%s.", jsBundleDir));
                } else {
                    logger.debug(String.format("Property %s not found in task=%s", GENERATED_ASSETS_FOLDERS, task.getName()));
                }
            } else {
                logger.debug(String.format("Property %s not found in project", bundleJsAssetsName));
            }
        }

        // If no directory was found, Paths.get with an empty first part yields just the file name,
        // a path relative to the working directory.
        Path bundleFilePath = Paths.get(jsBundleDir, bundleAssetName);
        logger.info(String.format("Bundle file path: %s", bundleFilePath.toString()));
        return bundleFilePath.toFile();
    }

    /**
     * Returns, as a String, a folder under the build outputs that nests flavor then build type.
     * Flavor free with build type debug ends in free/debug; a null or blank flavor leaves only
     * debug.
     */
    String getBundleFilesPath(Project project, VariantData variantData) {
        String flavorName = variantData.getFlavorName();
        String buildTypeName = variantData.getBuildTypeName();
        String bundleFileFolder = StringUtils.isBlank(flavorName) ? buildTypeName : String.format("%s/%s", flavorName, buildTypeName);
        return String.format("%s/outputs/embrace/%s", project.getBuildDir(), bundleFileFolder);
    }
}

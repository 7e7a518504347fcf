package io.embrace.android.gradle.swazzler.plugin.task;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.config.Config;
import io.embrace.android.gradle.swazzler.config.ConfigKt;
import io.embrace.android.gradle.swazzler.constant.HttpConstants;
import io.embrace.android.gradle.swazzler.network.EmbraceEndpoint;
import io.embrace.android.gradle.swazzler.plugin.model.VariantData;
import io.embrace.android.gradle.swazzler.service.sentry.SentryManager;
import io.embrace.android.gradle.swazzler.util.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;

public class DeobfuscationArtifactUploadTask extends GradleUploadTask {
    public static final String NAME = "deobfuscationArtifactUploadTask";

    private static final String FILE_NAME_MAPPING_TXT = "mapping.txt";
    private static final Logger logger = Logger.newLogger(DeobfuscationArtifactUploadTask.class);

    @Override
    public void onInit() {
        // Runs before onRun, so urlSymbolUpload is set by the time uploadMappingFile reads it; the
        // endpoint path is appended directly to the base URL.
        this.urlSymbolUpload = ConfigKt.getBaseUrl(getConfigurationProperty().get()) +
                EmbraceEndpoint.PROGUARD.getUrl();
        logger.debug(String.format("urlSymbolUpload=%s", urlSymbolUpload));
    }

    @Override
    public void onRun() {
        // Must come first: it fills appId and apiToken and rejects blank values, and both the form
        // and the X-EM-AID header use them.
        super.onRun();

        try {
            logger.info(String.format("Starting Deobfuscation artifact upload task " +
                            "{app-id=%s, build-id=%s}.",
                    appId, getBuildId().get()));

            File mappingFile = findMappingFile();
            uploadMappingFile(mappingFile);
        } catch (Exception e) {
            SentryManager.getInstance().sendException(e);
            throw new TaskException("Failed uploading mapping artifact.", e);
        }
    }

    /**
     * Both paths are computed every time and a null result from FileUtils.getFileAtPath is treated
     * as absent. For flavor "free", build type "release" and variant "freeRelease", the two
     * candidates are build/outputs/mapping/free/release/mapping.txt and
     * build/outputs/mapping/freeRelease/mapping.txt.
     */
    File findMappingFile() throws FileNotFoundException {
        String filePathPre36 = this.getDeobfuscationFilesPathPre36();
        File mappingFilePre36 = FileUtils.getFileAtPath(filePathPre36);
        String filePathPost36 = this.getDeobfuscationFilesPathPost36();
        File mappingFilePost36 = FileUtils.getFileAtPath(filePathPost36);

        if (mappingFilePost36 != null
                && mappingFilePre36 != null) {
            // With a blank flavor and variant "release", both candidates resolve to the same path,
            // so no duplicate message is logged.
            if (!mappingFilePre36.getPath().equalsIgnoreCase(mappingFilePost36.getPath())) {
                logger.info(String.format("Found multiple mapping artifacts for variant %s",
                        getVariantInfo().get().getName()));
            }

            // On equal modification times the comparison is false, so the pre-3.6 file is
            // returned.
            if (mappingFilePost36.lastModified() > mappingFilePre36.lastModified()) {
                logger.debug("Selected mappingFilePost36 as most recently modified");
                return mappingFilePost36;
            } else {
                logger.debug("Selected mappingFilePre36 as most recently modified");
                return mappingFilePre36;
            }
        }

        if (mappingFilePost36 != null) {
            return mappingFilePost36;
        }

        if (mappingFilePre36 != null) {
            return mappingFilePre36;
        }

        // Reached only when neither candidate exists; the message names the variant so the missing
        // build output can be traced.
        final FileNotFoundException e = new FileNotFoundException(
                String.format("Could not find deobfuscation symbol mapping artifact for variant %s.",
                        getVariantInfo().get().getName()));

        SentryManager.getInstance().sendException(e);
        throw e;
    }

    private void uploadMappingFile(File file) throws IOException {
        logger.info(String.format("Uploading deobfuscation symbol mapping file {%s}", file.getAbsolutePath()));
        RequestBody requestBody = prepareRequestBody(file, appId, apiToken, getBuildId().get());
        // The callback only logs; a 403 is raised inside executeUpload, and other error statuses
        // end up in onError as a warning without failing the task.
        executeUpload(this.urlSymbolUpload, requestBody, new UploadResponse() {
            @Override
            public void onResponse(ResponseBody body) {
                DeobfuscationArtifactUploadTask.logger.info(String.format("Deobfuscation symbols mapping file was " +
                                "successfully uploaded {variant=%s build_id=%s}",
                        getVariantInfo().get().getName(),
                        getBuildId().get()));
            }

            @Override
            public void onError(String error, int status) {
                DeobfuscationArtifactUploadTask.logger.warn(String.format("Failed to upload deobfuscation symbols " +
                                "mapping file {variant=%s build_id=%s}. status=%d error=%s",
                        getVariantInfo().get().getName(),
                        getBuildId().get(),
                        status,
                        error));
            }
        });
    }

    /**
     * The file part is always named mapping.txt whatever the file on disk is called, and it is
     * sent with the plain-text media type.
     */
    MultipartBody prepareRequestBody(File file, String appId, String apiToken, String buildId) {
        return new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(KEY_APP_ID, appId)
                .addFormDataPart(KEY_API_TOKEN, apiToken)
                .addFormDataPart(KEY_BUILD_ID, buildId)
                .addFormDataPart(KEY_MAPPING_FILE, FILE_NAME_MAPPING_TXT, RequestBody.create(HttpConstants.MEDIA_TYPE_TEXT_PLAIN, file))
                .build();
    }

    private String getDeobfuscationFilesPathPre36() {
        final String flavorName = getVariantInfo().get().getFlavorName();
        final String buildTypeName = getVariantInfo().get().getBuildTypeName();
        final String mappingFileFolder;
        // A blank flavor means the variant has no product flavor, so the folder is just the build
        // type, for example "release".
        if (StringUtils.isBlank(flavorName)) {
            mappingFileFolder = buildTypeName;
        } else {
            mappingFileFolder = String.format("%s/%s", flavorName, buildTypeName);
        }

        File buildDir = getProject().getBuildDir();
        return String.format(
                "%s/outputs/mapping/%s/%s",
                buildDir,
                mappingFileFolder,
                FILE_NAME_MAPPING_TXT);
    }

    /**
     * The folder here is the combined variant name, for example "freeRelease", instead of separate
     * flavor and build-type folders.
     */
    private String getDeobfuscationFilesPathPost36() {
        final String variant = getVariantInfo().get().getName();
        File buildDir = getProject().getBuildDir();
        return String.format(
                "%s/outputs/mapping/%s/%s",
                buildDir,
                variant,
                FILE_NAME_MAPPING_TXT);
    }
}

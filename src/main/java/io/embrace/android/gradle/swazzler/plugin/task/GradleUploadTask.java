package io.embrace.android.gradle.swazzler.plugin.task;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.config.Config;
import io.embrace.android.gradle.swazzler.config.VariantConfiguration;
import io.embrace.android.gradle.swazzler.di.DependencyInjectionProvider;
import io.embrace.android.gradle.swazzler.plugin.PluginErrorMessages;
import io.embrace.android.gradle.swazzler.plugin.task.configuration.BuildIdAware;
import io.embrace.android.gradle.swazzler.plugin.task.configuration.VariantConfigurationAware;

import java.io.IOException;
import java.net.HttpURLConnection;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;
import org.gradle.api.provider.Property;
import org.gradle.api.tasks.Internal;
import org.jetbrains.annotations.NotNull;

public abstract class GradleUploadTask extends GradleTask implements BuildIdAware, VariantConfigurationAware {

    static final String KEY_API_TOKEN = "token";
    static final String KEY_APP_ID = "app";
    static final String KEY_BUILD_ID = "id";
    static final String KEY_MAPPING_FILE = "file";
    static final String HEADER_APP_ID = "X-EM-AID";

    private static final Logger logger = Logger.newLogger(GradleUploadTask.class);

    /**
     * Null until onRun assigns them; urlSymbolUpload is assigned only by subclasses.
     */
    String apiToken;
    String appId;
    String urlSymbolUpload;

    private Property<String> buildIdProperty = getObjects().property(String.class);

    @Internal
    private Property<VariantConfiguration> variantConfiguration = getObjects().property(VariantConfiguration.class);

    @Internal
    private Property<Config> configurationProperty = getObjects().property(Config.class);

    @Override
    public void onRun() {
        try {
            // get() on an unset property throws, so that case is wrapped into a TaskException
            // here.
            this.appId = this.variantConfiguration.get().getAppId();
            this.apiToken = this.variantConfiguration.get().getApiToken();
        } catch (Exception e) {
            throw new TaskException("App id or api token is null or blank.", e);
        }

        // Checks run in order: app id, then token, then build id. For example, a valid app id with
        // a blank token logs and throws the token message. A blank build id throws at once without
        // logging.
        String errorMsg = null;
        if (StringUtils.isBlank(appId)) {
            errorMsg = PluginErrorMessages.getNotSetAppIdError();
        } else if (StringUtils.isBlank(apiToken)) {
            errorMsg = PluginErrorMessages.getNotSetApiTokenError();
        } else if (StringUtils.isBlank(getBuildId().get())) {
            throw new TaskException("Build ID is null or blank.");
        }

        if (errorMsg != null) {
            logger.error(errorMsg);
            throw new TaskException(errorMsg);
        }
    }

    void executeUpload(String url, RequestBody requestBody, UploadResponse callback) throws IOException, TaskException {
        logger.debug("Preparing request for task to " + url);
        Request request = new Request.Builder()
                .url(url)
                .addHeader(HEADER_APP_ID, appId)
                .post(requestBody)
                .build();

        logger.debug("Executing HTTP call");
        // try-with-resources closes the response after the callback returns, so onResponse has to
        // read the body before it returns. Network IOExceptions propagate to the caller.
        try (Response response = getDependencyInjectionProvider().get().getOkHttpClient().newCall(request).execute()) {
            if (!response.isSuccessful()) {
                int statusCode = response.code();
                logger.debug("Response was not successful, status " + response.code());
                // A 403 means bad credentials, so the task fails here and the callback is not
                // called.
                if (statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    String authMsg = PluginErrorMessages.getInvalidApiTokenError(appId, apiToken);
                    logger.error(authMsg);
                    throw new TaskException(authMsg);
                }
                String errorMsg = String.format("Skipping upload since upload service returned status code: %d",
                        statusCode);
                // Only statuses of 400 and above add the body. For example, 500 with body "oops"
                // gives "Skipping upload since upload service returned status code: 500 error:
                // oops". A non-success status below 400 gets the message without the body.
                if (statusCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                    ResponseBody body = response.body();
                    if (body != null) {
                        String responseMsg = body.string();
                        if (responseMsg != null) {
                            logger.debug("Response raw body: " + responseMsg);
                            errorMsg = String.format("%s error: %s", errorMsg, responseMsg);
                        }
                    }
                }
                callback.onError(errorMsg, statusCode);
            } else {
                logger.debug("Response was successful, status " + response.code());
                callback.onResponse(response.body());
            }
        }
    }

    /**
     * A form holding the app id, API token and build id, for the artifact's parts to be added to.
     */
    MultipartBody.Builder newUploadForm() {
        return new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(KEY_APP_ID, appId)
                .addFormDataPart(KEY_API_TOKEN, apiToken)
                .addFormDataPart(KEY_BUILD_ID, getBuildId().get());
    }

    /**
     * Posts the form to urlSymbolUpload. A 403 fails the task; another error status only warns.
     */
    void uploadForm(MultipartBody.Builder form, String artifact) {
        // The variant name is read once before the call and captured for both callback branches.
        String variant = getVariantInfo().get().getName();
        try {
            executeUpload(urlSymbolUpload, form.build(), new UploadResponse() {
                @Override
                public void onResponse(ResponseBody body) {
                    logger.info(String.format("%s successfully uploaded {variant=%s build_id=%s}",
                            artifact, variant, getBuildId().get()));
                }

                @Override
                public void onError(String error, int status) {
                    logger.warn(String.format("Failed to upload %s {variant=%s build_id=%s}. status=%d error=%s",
                            artifact, variant, getBuildId().get(), status, error));
                }
            });
        } catch (IOException e) {
            // Only IOException is wrapped; a TaskException from a 403 in executeUpload propagates
            // unchanged.
            throw new TaskException(String.format("Failed uploading %s.", artifact), e);
        }
    }

    @Override
    @Internal
    public Property<VariantConfiguration> getVariantConfiguration() {
        return variantConfiguration;
    }

    public Property<Config> getConfigurationProperty() {
        return configurationProperty;
    }

    @Override
    @Internal
    @NotNull
    public Property<String> getBuildId() {
        return buildIdProperty;
    }

    /**
     * An IOException thrown by onResponse, for example while reading the body, propagates out of
     * executeUpload to its caller.
     */
    interface UploadResponse {
        void onResponse(ResponseBody body) throws IOException;

        void onError(String error, int status);
    }
}

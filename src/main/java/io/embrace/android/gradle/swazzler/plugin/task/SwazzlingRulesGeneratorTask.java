/*
 * Gradle task that, when run, has the SmartSwazzlingManager set on its property save the swazzling
 * rules, logging and reporting any failure before letting it propagate.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.plugin.rules.SmartSwazzlingManager;
import io.embrace.android.gradle.swazzler.service.sentry.SentryManager;

import org.gradle.api.provider.Property;

public class SwazzlingRulesGeneratorTask extends GradleTask {

    public static final String NAME = "generateEmbraceSwazzlingRulesFor";

    private static final Logger logger = Logger.newLogger(SwazzlingRulesGeneratorTask.class);

    /**
     * Empty until a manager is set through the getter; get() throws if none was provided.
     */
    private Property<SmartSwazzlingManager> smartSwazzlingManagerProperty;

    public SwazzlingRulesGeneratorTask() {
        smartSwazzlingManagerProperty = getObjects().property(SmartSwazzlingManager.class);
    }

    @Override
    public void onInit() {
        // no-op
    }

    @Override
    public void onRun() {
        try {
            logger.info("Generating smart swazzling rules file.");
            smartSwazzlingManagerProperty.get().saveSwazzlingRules();
        } catch (Exception e) {
            logger.warn("Unable to generate swazzling rules");
            SentryManager.getInstance().sendException(e);
            // Rethrowing after the report keeps the task failing. This compiles without a throws
            // clause because the try body can throw only unchecked exceptions.
            throw e;
        }
    }

    public Property<SmartSwazzlingManager>  getSmartSwazzlingManagerProperty() {
        return smartSwazzlingManagerProperty;
    }
}

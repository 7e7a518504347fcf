/*
 * Gradle task that, when run, deletes the swazzling rules file through the SmartSwazzlingManager
 * set on its property; its init step does nothing.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.plugin.rules.SmartSwazzlingManager;

import org.gradle.api.provider.Property;

public class SwazzlingRulesCleanerTask extends GradleTask {

    public static final String NAME = "cleanEmbraceSwazzlingRulesFor";

    private static final Logger logger = Logger.newLogger(SwazzlingRulesCleanerTask.class);

    /**
     * Created empty by the object factory in the constructor and filled by callers through the
     * getter; get() in onRun throws if no manager was ever set.
     */
    private Property<SmartSwazzlingManager> smartSwazzlingManagerProperty;

    public SwazzlingRulesCleanerTask() {
        smartSwazzlingManagerProperty = getObjects().property(SmartSwazzlingManager.class);
    }

    @Override
    public void onRun() {
        logger.info("Deleting existing swazzling rules.");
        smartSwazzlingManagerProperty.get().deleteSwazzlingRulesFile();
    }

    @Override
    public void onInit() {
        // no-op
    }

    public Property<SmartSwazzlingManager> getSmartSwazzlingManagerProperty() {
        return smartSwazzlingManagerProperty;
    }
}

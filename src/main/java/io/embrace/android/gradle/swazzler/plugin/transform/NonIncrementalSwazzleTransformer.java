/*
 * Runs the swazzler over every input, first clearing all earlier transform output so that nothing
 * from a previous run is left. After the superclass run step, it gathers the directory inputs of
 * all transform inputs and passes each to the inherited swazzleDirectoryInput. It then gathers all
 * JAR inputs, passes them through dedupeJarInput, and hands each to swazzleJarInput. Change status
 * is never consulted, so each run processes every input.
 */
package io.embrace.android.gradle.swazzler.plugin.transform;

import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.api.transform.TransformOutputProvider;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.compile.swazzler.Swazzler;
import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzlerConfiguration;
import io.embrace.android.gradle.swazzler.plugin.rules.SmartSwazzlingManager;

import java.util.List;
import java.util.stream.Collectors;

import javassist.ClassPool;

/**
 * Implements the non-incremental transform capabilities at the {@link SwazzleTransformer} level.
 * <p>
 * The main difference between this implementation and the
 * {@link IncrementalSwazzleTransformer} is that this implementation is on charge of deleting the
 * destination folder before starting the transformer execution and process all the inputs from
 * {@link TransformInput#getDirectoryInputs()} and {@link TransformInput#getJarInputs()}.
 */
@Deprecated
class NonIncrementalSwazzleTransformer extends SwazzleTransformer {

    private static final Logger logger = Logger.newLogger(NonIncrementalSwazzleTransformer.class);

    NonIncrementalSwazzleTransformer(SwazzleTransform transform,
                                     ClassPool classPool,
                                     Swazzler swazzler,
                                     SwazzlerConfiguration swazzlerConfiguration,
                                     SmartSwazzlingManager smartSwazzlingManager) {
        super(transform, classPool, swazzler, swazzlerConfiguration, smartSwazzlingManager);
    }

    @Override
    void run(TransformInvocation invocation) throws Exception {
        // super.run comes before the output is cleared, so the superclass step runs while earlier
        // output still exists.
        super.run(invocation);

        // Clear the previous output so that every input is processed again from scratch.
        invocation.getOutputProvider().deleteAll();
        logger.info("Cleared transform output files.");

        logger.info("Swazzling all project input sources.");
        swazzleDirectoryInputs(invocation);
        swazzleJarInputs(invocation);
        logger.info("All project sources have been processed by the swazzler.");
    }

    /**
     * Processes the directory inputs of all transform inputs in order with the inherited
     * per-directory handler, then logs the elapsed milliseconds.
     */
    void swazzleDirectoryInputs(TransformInvocation invocation) {
        logger.info("Swazzling all directory inputs.");
        long startTime = System.currentTimeMillis();
        TransformOutputProvider outputProvider = invocation.getOutputProvider();
        List<DirectoryInput> dirInputs = invocation.getInputs().stream()
                .flatMap(input -> input.getDirectoryInputs().stream())
                .collect(Collectors.toList());
        for (DirectoryInput dirInput : dirInputs) {
            swazzleDirectoryInput(outputProvider, dirInput);
        }
        logger.info(String.format("Completed swazzling of all directory inputs in %dms.", (System.currentTimeMillis() - startTime)));
    }

    void swazzleJarInputs(TransformInvocation invocation) {
        logger.info("Swazzling all JAR inputs.");
        long startTime = System.currentTimeMillis();
        TransformOutputProvider outputProvider = invocation.getOutputProvider();
        // There is no status filter here: every JAR is collected and passed through dedupeJarInput
        // before each one is swazzled.
        List<JarInput> jarInputs = dedupeJarInput(
                invocation.getInputs().stream()
                        .flatMap(input -> input.getJarInputs().stream())
                        .collect(Collectors.toList())
        );
        for (JarInput jarInput : jarInputs) {
            swazzleJarInput(outputProvider, jarInput);
        }
        logger.info(String.format("Completed swazzling of all JAR inputs in %dms.", (System.currentTimeMillis() - startTime)));
    }
}

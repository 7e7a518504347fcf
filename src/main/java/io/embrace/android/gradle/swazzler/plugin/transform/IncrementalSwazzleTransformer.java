/*
 * Runs the swazzler over only what changed since the previous transform run. After the superclass
 * run step, it walks each directory input's changed-file map, then each JAR input's status. Added
 * or changed class files are swazzled into the output, other added or changed entries are copied
 * as is, and removed entries are deleted from the output. Unchanged JARs are recopied only when
 * the configuration forces incremental overwrite. Any IOException for an input is wrapped in a
 * SwazzleTransformException that propagates out of run and ends the pass.
 */
package io.embrace.android.gradle.swazzler.plugin.transform;

import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.Status;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.api.transform.TransformOutputProvider;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.SwazzlerException;
import io.embrace.android.gradle.swazzler.compile.swazzler.Swazzler;
import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzlerConfiguration;
import io.embrace.android.gradle.swazzler.plugin.rules.SmartSwazzlingManager;
import io.embrace.android.gradle.swazzler.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javassist.ClassPool;

/**
 * Implements the incremental transform capabilities at the {@link SwazzleTransformer} level.
 * <p>
 * The main difference between this implementation and the
 * {@link NonIncrementalSwazzleTransformer}
 * is that this implementation uses the {@link DirectoryInput#getChangedFiles()} method and the
 * {@link JarInput#getStatus()} of each JAR to only process the changed inputs into the output
 * destination folder.
 */
@Deprecated
class IncrementalSwazzleTransformer extends SwazzleTransformer {
    private static final Logger logger = Logger.newLogger(IncrementalSwazzleTransformer.class);

    IncrementalSwazzleTransformer(SwazzleTransform transform,
                                  ClassPool classPool,
                                  Swazzler swazzler,
                                  SwazzlerConfiguration swazzlerConfiguration,
                                  SmartSwazzlingManager smartSwazzlingManager) {
        super(transform, classPool, swazzler, swazzlerConfiguration, smartSwazzlingManager);
    }

    @Override
    void run(TransformInvocation invocation) throws Exception {
        // super.run is called before any input is read, so its work precedes every swazzle, copy
        // and delete here.
        super.run(invocation);

        logger.info("Swazzling all project input sources.");
        swazzleDirectoryInputs(invocation);
        swazzleJarInputs(invocation);
        logger.info("All project sources have been processed by the swazzler.");
    }

    /**
     * Applies one directory input's changed files to that input's output folder. Each changed path
     * is mapped to the same relative path under destDir; for example, input root /in, changed file
     * /in/a/B.class and output root /out give /out/a/B.class.
     */
    @Override
    void swazzleDirectoryInput(TransformOutputProvider outputProvider, DirectoryInput dirInput)
            throws SwazzleTransformException {
        File destDir = getOutputFile(outputProvider, dirInput);
        for (Map.Entry<File, Status> entry : dirInput.getChangedFiles().entrySet()) {
            boolean shouldCopyFile = false;
            File srcFile = entry.getKey();
            File destFile = Paths.get(
                    destDir.getPath(),
                    Paths.get(dirInput.getFile().getPath())
                            .relativize(Paths.get(srcFile.getPath())).toString()
            ).toFile();

            Status status = entry.getValue();
            try {
                switch (status) {
                    case ADDED:
                    case CHANGED:
                        // Only regular files with a class file name are swazzled; changed
                        // directories and other resources go straight to the copy branch.
                        if (srcFile.isFile() && FileUtils.isClassFile(srcFile.getName())) {
                            try {
                                logger.debug(String.format("Swazzling file from directory input {reason=%s, src=%s, dest=%s}.", status, srcFile, destFile));
                                // swazzleFile is given the output root destDir; a false result
                                // sends the original file to the copy branch.
                                shouldCopyFile = !swazzleExecutor.swazzleFile(srcFile, destDir);
                            } catch (SwazzlerException e) {
                                // A SwazzlerException only skips swazzling for this file; the file
                                // is still copied, so the output does not lose it.
                                logger.debug(String.format("An exception was thrown while swazzling file and will be ignored {src=%s, dest=%s}", srcFile, destFile), e);
                                shouldCopyFile = true;
                            }
                        } else {
                            shouldCopyFile = true;
                        }
                        if (shouldCopyFile) {
                            // The parent folders are created first so that Files.copy has a target
                            // directory.
                            destFile.getParentFile().mkdirs();
                            Path srcDir = Paths.get(srcFile.getPath());
                            // For a single file, the walk visits only that file, whose path
                            // relative to itself is empty, so it is copied onto destFile. For a
                            // directory, every nested file is copied to the same relative path,
                            // replacing existing copies.
                            Files.walkFileTree(srcDir, new SimpleFileVisitor<Path>() {
                                @Override
                                public FileVisitResult visitFile(Path path, BasicFileAttributes attrs)
                                        throws IOException {
                                    Files.copy(path, Paths.get(destFile.getPath(),
                                            srcDir.relativize(path).toString()), StandardCopyOption.REPLACE_EXISTING);
                                    return FileVisitResult.CONTINUE;
                                }

                                @Override
                                public FileVisitResult preVisitDirectory(Path path, BasicFileAttributes attrs) {
                                    Paths.get(destFile.getPath(),
                                            srcDir.relativize(path).toString())
                                            .toFile().mkdirs();
                                    return FileVisitResult.CONTINUE;
                                }
                            });
                        }
                        break;
                    case REMOVED:
                        logger.debug(String.format("Removing file from directory input {reason=%s, file=%s}.", status, destFile.getPath()));
                        // Deletes the output copy, recursing if it is a directory; if the output
                        // path does not exist, Files.delete throws and the IOException is wrapped
                        // below.
                        deleteDirectoryRecursion(Paths.get(destFile.getPath()));
                        break;
                    case NOTCHANGED:
                    default:
                        break;
                }
            } catch (IOException e) {
                throw new SwazzleTransformException(String.format("An exception was thrown while swazzling the directory dependency {src=%s, dest=%s}.", srcFile, destDir), e);
            }
        }
    }

    /**
     * Deletes depth first, children before parent, because Files.delete fails on a non-empty
     * directory. NOFOLLOW_LINKS makes a symbolic link to a directory get deleted as a link instead
     * of being walked into.
     */
    private void deleteDirectoryRecursion(Path path) throws IOException {
        if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
            try (DirectoryStream<Path> entries = Files.newDirectoryStream(path)) {
                for (Path entry : entries) {
                    deleteDirectoryRecursion(entry);
                }
            }
        }
        Files.delete(path);
    }

    /**
     * Handles one JAR by its status: added or changed goes to the superclass swazzle, removed
     * deletes the output JAR, and unchanged overwrites the output with the original JAR. The
     * unchanged case is reached only when swazzleJarInputs keeps such JARs, which happens only
     * under forced incremental overwrite.
     */
    @Override
    public void swazzleJarInput(TransformOutputProvider outputProvider, JarInput jarInput)
            throws SwazzleTransformException {
        File jarFile = jarInput.getFile();
        Status status = jarInput.getStatus();
        Path destFile = Paths.get(getOutputFile(outputProvider, jarInput).getPath());

        try {
            switch (status) {
                case ADDED:
                case CHANGED:
                    logger.debug(String.format("Swazzling JAR input {reason=%s, src=%s}.", status, jarFile));
                    super.swazzleJarInput(outputProvider, jarInput);
                    break;
                case REMOVED:
                    logger.debug(String.format("Removing JAR input {reason=%s, file=%s}.", status, jarFile));
                    Files.delete(destFile);
                    break;
                case NOTCHANGED:
                    logger.debug(String.format("Copying/Replacing same JAR input {reason=%s, src=%s, dest=%s}.", status, jarFile, destFile));
                    Files.copy(Paths.get(jarFile.getPath()), destFile, StandardCopyOption.REPLACE_EXISTING);
                    break;
                default:
                    break;
            }
        } catch (IOException e) {
            throw new SwazzleTransformException("An exception was thrown while swazzling the JAR dependency: " + jarFile, e);
        }
    }

    /**
     * Gathers the directory inputs of all transform inputs, applies each one's changes in turn,
     * and logs the elapsed milliseconds.
     */
    private void swazzleDirectoryInputs(TransformInvocation invocation) {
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

    private void swazzleJarInputs(TransformInvocation invocation) {
        logger.info("Swazzling JAR inputs.");
        long startTime = System.currentTimeMillis();
        TransformOutputProvider outputProvider = invocation.getOutputProvider();
        Stream<JarInput> inputStream = invocation.getInputs().stream()
                .flatMap(input -> input.getJarInputs().stream());
        // Without forced overwrite, unchanged JARs are dropped here, and their existing outputs
        // are left untouched.
        if (!swazzlerConfiguration.isForceIncrementalOverwrite()) {
            inputStream = inputStream.filter(input -> input.getStatus() != Status.NOTCHANGED);
        }
        // The filtered list goes through dedupeJarInput before any JAR is handled.
        List<JarInput> jarInputs = dedupeJarInput(inputStream.collect(Collectors.toList()));
        logger.info(String.format("About to swazzle {%s} JARs.", jarInputs.size()));
        for (JarInput jarInput : jarInputs) {
            swazzleJarInput(outputProvider, jarInput);
        }
        logger.info(String.format("Completed Swazzling {%s} JARs in %dms.", jarInputs.size(), (System.currentTimeMillis() - startTime)));
        logJarsInDestinationFolder(jarInputs, outputProvider);
    }

    // logging
    private void logJarsInDestinationFolder(List<JarInput> jarInputs, TransformOutputProvider outputProvider) {
        if (jarInputs.isEmpty()) {
            logger.debug("Empty JAR input list.");
            return;
        }
        JarInput firstJar = jarInputs.get(0);
        File[] jarList = new File(Paths.get(getOutputFile(outputProvider, firstJar).getPath()).getParent()
                .toUri())
                .listFiles((dir, name) -> name.endsWith(".jar"));
        // listFiles returns null when the path is not a directory or cannot be read.
        if (jarList == null) {
            logger.debug("Couldn't retrieve destination folder JAR list.");
            return;
        }
        logger.debug(String.format("{%d} JARs in dest directory: %s", jarList.length,
                Arrays.stream(jarList).sorted().map(File::getName).collect(Collectors.joining(", "))));
    }
}

package io.embrace.android.gradle.swazzler.plugin.transform;

import com.android.build.api.transform.Context;
import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.Format;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.api.transform.TransformOutputProvider;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.SwazzlerException;
import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzleExecutor;
import io.embrace.android.gradle.swazzler.compile.swazzler.Swazzler;
import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzlerConfiguration;
import io.embrace.android.gradle.swazzler.plugin.rules.SmartSwazzlingManager;
import io.embrace.android.gradle.swazzler.util.FileUtils;
import io.embrace.android.gradle.swazzler.util.JarUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javassist.ClassPool;

import org.apache.commons.lang3.Validate;

/**
 * A swazzle transformer that will ensure that transformations occur as expected. This class also provides
 * various common services that will be shared among the different transformation types.
 *
 */
@Deprecated
abstract class SwazzleTransformer {
  /**
   * The transformer keeps per-invocation state in transformContext, so each instance is meant for
   * one run at a time.
   */
  private static final Logger logger = Logger.newLogger(SwazzleTransformer.class);
  protected final SwazzlerConfiguration swazzlerConfiguration;
  protected final SmartSwazzlingManager smartSwazzlingManager;
  protected final SwazzleTransform transform;
  protected final ClassPool classPool;
  protected final Swazzler swazzler;
  protected final SwazzleExecutor swazzleExecutor;
  /**
   * This field is null until run() is called. The skip checks and jar swazzling dereference it, so
   * run() must come first.
   */
  protected Context transformContext;
  private static final String SWAZZLED_DIRECTORY_PREFIX = "swazzled-";
  /**
   * Base constructor to bind common transformer dependencies
   *
   * @param transform the transformation master
   * @param classPool the classpath that has all pre-swazzle jars / directories
   * @param swazzler the swazzler runtime instance
   * @param swazzlerConfiguration the swazzler configuration to use for this transformation
   * @param smartSwazzlingManager the SmartSwazzling manager to indicate which jars to swazzle
   */
  SwazzleTransformer(SwazzleTransform transform, ClassPool classPool, Swazzler swazzler,
                     SwazzlerConfiguration swazzlerConfiguration,
                     SmartSwazzlingManager smartSwazzlingManager) {
    //do some parameter checks
    Validate.notNull(smartSwazzlingManager, "Smart swazzling manager is null.");
    Validate.notNull(transform, "Transform instance is null.");
    Validate.notNull(classPool, "Class pool instance is null.");
    Validate.notNull(swazzler, "Swazzler instance is null.");
    Validate.notNull(swazzlerConfiguration, "Swazzler configuration is null.");

    this.smartSwazzlingManager = smartSwazzlingManager;
    this.transform = transform;
    this.classPool = classPool;
    this.swazzler = swazzler;
    this.swazzlerConfiguration = swazzlerConfiguration;
    // The executor shares the same class pool, so classes registered by SwazzleTransform are
    // visible while swazzling.
    swazzleExecutor = new SwazzleExecutor(classPool, swazzler, swazzlerConfiguration, smartSwazzlingManager);
  }

  /**
   * Executes the current swazzle transformation task
   *
   * @param invocation the current transformation invocation
   */
  void run(TransformInvocation invocation) throws Exception {
    //hold on to the transform context for this invocation, all methods can use it if needed
    transformContext = invocation.getContext();

    //execute the transformation
    logger.info(String.format("Running Swazzle transformation for variant {%s}", transformContext.getVariantName()));
  }

  /**
   * Extracts the specified JAR input to the specified destination directory
   *
   * @param destination the destination directory to extract the jar file
   * @param jarInput the jar to extract
   * @return true if the jar was extracted successfully; false, otherwise
   */
  boolean extractJarInput(File destination, JarInput jarInput)
      throws SwazzleTransformException {
    //the source jar file
    File srcFile = jarInput.getFile();

    // An IOException aborts the transform, but a SecurityException is only logged. In that case
    // the method returns false and the caller falls back to a clean copy.
    try {
      //perform the jar extraction
      logger.debug(String.format("Extracting JAR file {src=%s, dest=%s}.", srcFile, destination));

      //create the directory if it doesn't exist
      destination.mkdirs();

      //extract the jar to the specified directory
      JarUtils.extractJarFileToDirectory(srcFile, destination, swazzlerConfiguration.shouldEncodeFileNames());

      //the jar file was extracted successfully
      return true;
    } catch (IOException e) {
      throw new SwazzleTransformException(String.format("An exception was thrown while extracting the JAR file "
          + "{file=%s, dest=%s}.", srcFile, destination), e);
    } catch (SecurityException e) {
      logger.warn(String.format("Could not extract Jar file to directory due to a Security exception {file=%s, "
          + "dest=%s}.", srcFile, destination), e);
    }

    return false;
  }

  /**
   * Removes jar inputs that point to the same file, keeping the first occurrence of each.
   *
   * @param jarInputs list of jars inside transform
   * @return the jar inputs without duplicates
   */
  static List<JarInput> dedupeJarInput(List<JarInput> jarInputs) {
    // Duplicates are found by absolute path, so two inputs that name the same file through
    // different relative paths still collapse into one. The first occurrence wins and the input
    // order is kept.
    Set<String> seen = new HashSet<>();
    List<JarInput> out = new ArrayList<>();

    for (JarInput jarInput : jarInputs) {
      String filename = jarInput.getFile().getAbsolutePath();
      if (seen.contains(filename)) {
        continue;
      }
      seen.add(filename);
      out.add(jarInput);
    }

    return out;
  }

  /**
   * Swazzles the specified directory dependency
   *
   * @param outputProvider the output provider for placing the content
   * @param dirInput the directory transform input instance
   */
  void swazzleDirectoryInput(TransformOutputProvider outputProvider, DirectoryInput dirInput)
      throws SwazzleTransformException {
    //the source and destination directories
    File srcDir = dirInput.getFile();
    // A directory input always goes through swazzleDirectory. Unlike jars, there is no skip check
    // at this level; skipping happens per class inside the visitor.
    File destDir = getOutputFile(outputProvider, dirInput);

    logger.debug(String.format("Swazzling directory input {src=%s, dest=%s}.", srcDir, destDir));

    //create the directory if it doesn't exist
    destDir.mkdirs();

    //swazzle the directory
    try {
      // The source folder name stands in for the jar name in class-level skip rules.
      swazzleDirectory(srcDir.getName(), srcDir, destDir);
    } catch (IOException e) {
      //wrap and rethrow
      throw new SwazzleTransformException(String.format("An exception was thrown while swazzling the directory "
          + "dependency {src=%s, dest=%s}.", srcDir, destDir), e);
    }
  }

  /**
   * Copy the JAR file, without swazzling it, from the JarInput to the jarOutputFile.
   *
   * @param jarInput JAR file origin
   * @param jarOutputFile target location to copy the JAR file to
   */
  void cleanCopyJarFile(JarInput jarInput, File jarOutputFile) throws IOException {
    // REPLACE_EXISTING lets an incremental rebuild overwrite a jar left by an earlier run.
    Files.copy(Paths.get(jarInput.getFile().getPath()),
        Paths.get(jarOutputFile.getPath()),
        StandardCopyOption.REPLACE_EXISTING);
  }

  /**
   * Swazzles the specified jar dependency
   *
   * @param jarInput  the jar transform input instance
   */
  void swazzleJarInput(TransformOutputProvider outputProvider, JarInput jarInput)
      throws SwazzleTransformException {
    // Jar info is read before the try block, so a failure here is not wrapped in
    // SwazzleTransformException. It is still caught and reported by transform().
    JarInfo jarInfo = JarUtils.getJarInfo(jarInput);

    try {
      File jarOutputFile = getOutputFile(outputProvider, jarInput);

      //check if we should skip this jar
      if (shouldSkipJarSwazzling(jarInfo)) {
        logger.debug(String.format("Clean copying JAR {dest=%s}.",
            jarOutputFile));

        //clean copy the jar file to the destination
        cleanCopyJarFile(jarInput, jarOutputFile);
        // A skipped jar is copied unchanged and never extracted, so no temporary directories are
        // made for it.
        return;
      }

      // The jar is extracted into one temporary directory and then swazzled into a second, sibling
      // one. The "swazzled-" prefix keeps the two names from clashing for the same jar.
      logger.debug(String.format("About to Swazzle JAR input {src=%s, dest=%s}.",
          jarInput.getFile(), jarOutputFile));

      //the jar extraction destination location
      File extractedJarDestinationFile =
              Paths.get(transformContext.getTemporaryDir().getPath(),
                      FileUtils.normalizeFileName(jarInput.getName())).toFile();

      //the swazzle out path
      File swazzledDirectoryOutputFile =
              Paths.get(transformContext.getTemporaryDir().getPath(),
                      SWAZZLED_DIRECTORY_PREFIX + FileUtils.normalizeFileName(jarInput.getName())).toFile();

      //ensure the extraction directory doesn't exist already
      if (extractedJarDestinationFile.exists()) {
        // Leftovers from an earlier run are removed so stale classes can't be repacked into the
        // new jar.
        logger.debug("Deleted extraction directory that already existed: " + extractedJarDestinationFile.getPath());

        //the extraction file already exists, so we need to remove it
        FileUtils.removeDirectory(extractedJarDestinationFile);
      }

      //ensure the swazzled destination directory doesn't exist already
      if (swazzledDirectoryOutputFile.exists()) {
        logger.debug("Deleted swazzled directory that already existed: " + swazzledDirectoryOutputFile.getPath());

        //the swazzle destination file already exists, so we need to remove it
        FileUtils.removeDirectory(swazzledDirectoryOutputFile);
      }

      //ensure the output jar file doesn't already exist
      if (jarOutputFile.exists()) {
        // The old output jar is deleted before writing. A later failure therefore leaves no output
        // rather than a stale jar.
        logger.debug("Deleted output JAR file that already existed: " + jarOutputFile);

        //the output jar destination file already exists, so we need to remove it
        Files.delete(Paths.get(jarOutputFile.getPath()));
      }

      //create any necessary directories for the jar output file
      jarOutputFile.getParentFile().mkdirs();

      //swazzle the directory now
      logger.debug(String.format("Swazzling directory {src=%s}.", swazzledDirectoryOutputFile));

      //perform extraction of the jar
      boolean jarExtracted = extractJarInput(extractedJarDestinationFile, jarInput);

      //create the jar now based on if the swazzle process succeeded
      if (jarExtracted && swazzleDirectory(jarInfo.getJarName(), extractedJarDestinationFile,
              swazzledDirectoryOutputFile)) {

        //perform JAR creation
        logger.debug(String.format("Creating JAR file {src=%s, dest=%s}.", swazzledDirectoryOutputFile,
            jarOutputFile));

        //create the jar from the swazzled directory
        JarUtils.createJarFileFromDirectory(jarOutputFile, swazzledDirectoryOutputFile,
                swazzlerConfiguration.shouldEncodeFileNames());
      } else {
        //nothing in the jar was modified, so the original jar is used as is
        logger.debug(String.format("Clean copying JAR since it did not require modification {src=%s, "
                + "dest=%s}.", extractedJarDestinationFile,
            jarOutputFile));

        //clean copy the jar file to the destination
        cleanCopyJarFile(jarInput, jarOutputFile);
      }
    } catch (IOException e) {
      // The message names both the input name and its file path, because different inputs can
      // share a normalized name.
      throw new SwazzleTransformException(String.format("An error occurred swazzling the JAR dependency {name:%s , file:%s}",
              jarInput.getName(), jarInput.getFile()), e);
    }
  }

  /**
   * Evaluates whether the specified jar should be skipped from swazzling
   *
   * @param jarInfo the jar info instance
   * @return true if the jar should be skipped from swazzling
   */
  private boolean shouldSkipJarSwazzling(JarInfo jarInfo) {
    // The checks run from cheapest to most specific. The first match decides, so only one reason
    // is logged per jar.
    String message = "Skipping jar {name:%s} Swazzle: %s";

    String jarName = jarInfo.getJarName();

    //check if swazzling has been disabled for the specified variant first
    if (swazzlerConfiguration.isSwazzlingDisabledForVariant(transformContext.getVariantName())) {
      logger.debug(String.format(message, jarName, "Swazzling disabled."));
      return true;
    }

    //SmartSwazzling has the ability to identify when to swazzle certain jars
    if (smartSwazzlingManager.shouldSkipJar(jarName)) {
      logger.debug(String.format(message, jarName, "SmartSwazzling defines jar as unnecessary to swazzle."));
      return true;
    }

    //now check if the jar should be manually excluded from swazzling
    if (swazzlerConfiguration.shouldSkipSwazzlingJar(jarName)) {
      // Manual exclusions log at info level, unlike the other skips, so a user-configured skip is
      // visible in normal build output.
      logger.info(String.format(message, jarName, String.format("Manually specified jar %s to be skipped "
          + "during swazzling.", jarName)));
      return true;
    }

    return false;
  }

  /**
   * Swazzles the specified directory src to the directory dest
   *
   * @param src the source directory
   * @param dest the destination directory
   * @return true if the directory or any of its sub-directories were swazzled
   * @throws IOException thrown if an exception occurs during the swazzling process
   */
  boolean swazzleDirectory(String jar, File src, File dest) throws IOException {
    //perform the swazzling
    return swazzleDirectory(jar, Paths.get(src.getPath()), Paths.get(dest.getPath()));
  }

  /**
   * Swazzles the specified directory src to the directory dest
   *
   * @param src the source directory
   * @param dest the destination directory
   * @return true if the directory or any of its sub-directories were swazzled
   * @throws IOException thrown if an exception occurs during the swazzling process
   */
  boolean swazzleDirectory(String jar, Path src, Path dest) throws IOException {
    // The walk always copies every file into dest, swazzled or not. The returned flag only says
    // whether a repack is needed.
    logger.debug(String.format("About to swazzle directory {src=%s, dest=%s}.", src, dest));

    //walk the directory tree now
    EmbraceSimpleFileVisitor embraceSimpleFileVisitor =
        new EmbraceSimpleFileVisitor(jar, src, dest);
    Files.walkFileTree(src, embraceSimpleFileVisitor);
    // This is false when every class was skipped or left unchanged. Callers then copy the original
    // jar instead of rebuilding it.
    return embraceSimpleFileVisitor.modifiedJar;
  }

  /**
   * Evaluates whether the specified class should be skipped from swazzling
   *
   * @param jar the source jar of the clazz
   * @param clazz the class to test against
   * @return true if the class should be skipped from swazzling
   */
  private boolean shouldSkipClassSwazzling(String jar, String clazz) {
    // Called once per class file, so the variant check is repeated for every class in the walk.
    String message = "Skipping class {%s} Swazzle: %s";

    //check if swazzling has been disabled for the specified variant first
    if (swazzlerConfiguration.isSwazzlingDisabledForVariant(transformContext.getVariantName())) {
      logger.debug(String.format(message, clazz, "Swazzling disabled."));
      return true;
    }

    //SmartSwazzling has the ability to identify when to swazzle certain classes
    if (smartSwazzlingManager.shouldSkipClass(jar, clazz)) {
      // The skip rule gets both the jar and the class name, so a rule can target one class inside
      // one jar.
      logger.debug(String.format(message, clazz, "SmartSwazzling defines jar as unnecessary to swazzle."));
      return true;
    }

    //now check if the class should be manually excluded from swazzling
    if (swazzlerConfiguration.shouldSkipSwazzlingClass(clazz)) {
      logger.info(String.format(message, clazz, "Manually specified class to be skipped during swazzling."));
      return true;
    }

    return false;
  }

  /**
   * Obtains the output file for the specified directory input
   *
   * @param outputProvider the output provider to get the output file
   * @param directoryInput the directory input reference
   * @return the output file instance
   */
  File getOutputFile(TransformOutputProvider outputProvider, DirectoryInput directoryInput) {
    // The input name is used as the output key, so the same input maps to the same location on
    // each build.
    return outputProvider.getContentLocation(directoryInput.getName(), transform.getOutputTypes(),
        directoryInput.getScopes(), Format.DIRECTORY);
  }

  /**
   * Gets the output file from the jar
   *
   * @param outputProvider the output provider to get the output file
   * @return the output file instance
   */
  File getOutputFile(TransformOutputProvider outputProvider, JarInput jarInput) {
    return outputProvider.getContentLocation(jarInput.getName(), transform.getOutputTypes(),
        jarInput.getScopes(), Format.JAR);
  }
  /**
   * A Simple file visitor implementation specific for swazzling files
   */
  private class EmbraceSimpleFileVisitor extends SimpleFileVisitor<Path> {
    private final String jar;
    private final Path srcDir;
    private final Path destDir;

    /**
     * This flag is set once any class is actually rewritten and is never reset, so a visitor
     * instance is good for one walk only.
     */
    public boolean modifiedJar = false;

    /**
     * Constructs a file visitor
     *
     * @param jar jar name
     * @param src the source path
     * @param dest the destination path
     */
    EmbraceSimpleFileVisitor(String jar, Path src, Path dest) {
      this.jar = jar;
      this.srcDir = src;
      this.destDir = dest;
    }

    /**
     * Handles the swazzle processing of each file
     *
     * @param path the src file
     * @param attrs the basic file attributes of the source file
     */
    @Override
    public FileVisitResult visitFile(Path path, BasicFileAttributes attrs)
        throws IOException {
      //do some work with the class
      String fileName = path.toFile().getName();

      //check to see if the file is a non-class file
      if (!FileUtils.isClassFile(fileName) || shouldSkipClassSwazzling(jar, fileName)) {
        // Non-class files and skipped classes are copied as-is, so resources inside the jar
        // survive the repack.
        logger.debug(String.format("Clean copying file {src=%s}.", path));

        //just copy the files
        cleanCopyOriginalFile(path);

        //the file has been cleanly copied to the new dest so continue
        return FileVisitResult.CONTINUE;
      }

      //determine the target dest file to place the swazzled class to
      Path destinationFilePath = getDestinationFile(path);

      // Only SwazzlerException is caught here. An IOException from copying still propagates and
      // aborts the walk.
      try {
        logger.debug(String.format("About to swazzle class {src=%s, dest=%s}.", path, destinationFilePath));

        //perform the swazzling now
        boolean swazzledFile = swazzleExecutor.swazzleFile(path.toFile(),
            destDir.toFile(), jar);
        // The executor writes the rewritten class under destDir itself; here only the outcome is
        // recorded.
        if (swazzledFile) {
          //flag this jar as modified
          modifiedJar = true;

          logger.debug(String.format("Swazzled class {src=%s, dest=%s}.", path, destinationFilePath));
        } else {
          logger.debug(String.format("Nothing to swazzle in the class. Copying original. {src=%s, dest=%s}.",
              path, destinationFilePath));

          //just copy the file as is since the file was discarded from the swazzling
          cleanCopyOriginalFile(path);
        }
      } catch (SwazzlerException sE) {
        //just to be safe, we don't want to break this file
        logger.info(String.format("An error occurred while swazzling file and will be ignored {src=%s, dest=%s}" + ".",
            path, destinationFilePath), sE);

        //just copy the file as is since the file was discarded from the swazzling
        cleanCopyOriginalFile(path);
      }

      return FileVisitResult.CONTINUE;
    }

    /**
     * Ensures that the target dest directory is created before visiting the child directory
     *
     * @param dir the src dir to visit
     * @param attrs the file attribute metadata
     * @return continue visiting after checking the existence of the dest dir
     */
    @Override
    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
      //create the matching destination directory
      getDestinationFile(dir).toFile().mkdirs();

      //continue visiting
      return FileVisitResult.CONTINUE;
    }

    /**
     * Copies a file from src to destination without swazzling it
     *
     * @param path the path to be cleanly copied, without swazzling
     */
    void cleanCopyOriginalFile(Path path) throws IOException {
      //determine the target dest file to place the class to
      Path destinationFilePath = getDestinationFile(path);

      //just copy the file as is
      Files.copy(path, destinationFilePath, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Obtains the destination file for a specified class path
     *
     * @param path the source file
     * @return the destination file path
     */
    Path getDestinationFile(Path path) {
      // The path relative to the source root is rebuilt under the destination. For example,
      // src/a/B.class becomes dest/a/B.class, which keeps package folders intact.
      return Paths.get(destDir.toString(), srcDir.relativize(path).toString());
    }
  }
}

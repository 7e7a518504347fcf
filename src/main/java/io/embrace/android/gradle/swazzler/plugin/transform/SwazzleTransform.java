package io.embrace.android.gradle.swazzler.plugin.transform;

import com.android.build.api.transform.QualifiedContent;
import com.android.build.api.transform.Transform;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.gradle.BaseExtension;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleManifest;
import io.embrace.android.gradle.swazzler.compile.swazzler.Swazzler;
import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzlerConfiguration;
import io.embrace.android.gradle.swazzler.plugin.PluginErrorMessages;
import io.embrace.android.gradle.swazzler.plugin.rules.SmartSwazzlingManager;
import io.embrace.android.gradle.swazzler.service.sentry.SentryManager;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javassist.ClassPool;
import javassist.NotFoundException;

import kotlin.Lazy;

import org.apache.commons.lang3.Validate;

/**
 * The main gradle transformation plugin entry point. This class is responsible for orchestrating
 * the incremental or non-incremental transform process.
 *
 * @see IncrementalSwazzleTransformer
 * @see NonIncrementalSwazzleTransformer
 * @deprecated Part of the legacy Swazzle/Swazzler implementation.
 */
@Deprecated
public class SwazzleTransform extends Transform {
  //the name of the gradle task
  public static final String NAME = "swazzle";

  /**
   * Only compiled class files are read; resources and native libraries are never handed to this
   * transform.
   */
  static final Set<QualifiedContent.ContentType> INPUT_TYPES = Collections
      .unmodifiableSet(new HashSet<>(Collections.singleton(QualifiedContent.DefaultContentType.CLASSES)));

  /**
   * The output type matches the input type, so the transformer writes classes back in the same
   * form it read them.
   */
  static final Set<QualifiedContent.ContentType> OUTPUT_TYPES = Collections
      .unmodifiableSet(new HashSet<>(Collections.singleton(QualifiedContent.DefaultContentType.CLASSES)));

  /**
   * Project, subproject and external library classes are all included, so dependency jars get
   * swazzled as well as app code.
   */
  static final Set<QualifiedContent.Scope> SCOPES = Collections.unmodifiableSet(new HashSet<QualifiedContent.Scope>(
      Arrays.asList(QualifiedContent.Scope.PROJECT, QualifiedContent.Scope.SUB_PROJECTS,
          QualifiedContent.Scope.EXTERNAL_LIBRARIES)));

  private static final Logger logger = Logger.newLogger(SwazzleTransform.class);
  final BaseExtension androidExtension; //the android gradle plugin extension that will allow getting the boot classpath
  final ClassPool classPool; //a classpool with all the raw and dependency classes for resolution
  final Swazzler swazzler; //the swazzler instance that will be responsible for swazzling the raw classes
  final Lazy<SwazzlerConfiguration> swazzlerConfigurationLazy; //the lazily loaded swazzler configuration
  final SmartSwazzlingManager smartSwazzlingManager; //the SmartSwazzling manager to indicate when to swazzle

  /**
   * Constructs a transform instance for a build variant
   *
   * @param androidExtension    the android extension instance
   * @param swazzlerConfigurationLazy the configuration
   * @param manifest the user defined swazzle spec instance
   */
  public SwazzleTransform(BaseExtension androidExtension, Lazy<SwazzlerConfiguration> swazzlerConfigurationLazy,
                          SwazzleManifest manifest,
                          SmartSwazzlingManager smartSwazzlingManager)
      throws SwazzleTransformException {
    // These checks fail fast on null. The manifest is not checked here and is passed to the
    // Swazzler as given.
    Validate.notNull(androidExtension, "Android Extension instance is null.");
    Validate.notNull(swazzlerConfigurationLazy, "SwazzlerConfigurationLazy instance is null.");
    Validate.notNull(smartSwazzlingManager, "Smart swazzling manager instance is null.");

    // Any failure while building the class pool or Swazzler is rethrown as a
    // SwazzleTransformException, so callers see one exception type.
    try {
      //assign some configuration for this transform instance
      this.androidExtension = androidExtension;

      //create a class pool that includes the system class path
      classPool = new ClassPool(true);

      //register a swazzler
      swazzler = new Swazzler(classPool, manifest);

      //hold onto the lazy loaded swazzler configuration
      this.swazzlerConfigurationLazy = swazzlerConfigurationLazy;

      this.smartSwazzlingManager = smartSwazzlingManager;
    } catch (Exception e) {
      //wrap and rethrow
      throw new SwazzleTransformException("An exception was thrown while initializing the SwazzleTransform instance.",
          e);
    }
  }

  /**
   * @return the supported input content types
   */
  @Override
  public Set<QualifiedContent.ContentType> getInputTypes() {
    return INPUT_TYPES;
  }

  /**
   * @return the supported output content types
   */
  @Override
  public Set<QualifiedContent.ContentType> getOutputTypes() {
    return OUTPUT_TYPES;
  }

  /**
   * @return the supported scopes to transform
   */
  @Override
  public Set<QualifiedContent.Scope> getScopes() {
    return SCOPES;
  }

  /**
   * @return true to indicate this transform is incremental
   */
  @Override
  public boolean isIncremental() {
    // Because this returns true, the build may pass only changed inputs. transform() then picks
    // the incremental transformer when the invocation says so.
    return true;
  }

  /**
   * @return the name of this transform
   */
  @Override
  public final String getName() {
    return NAME;
  }

  /**
   * Performs the swazzling portion of the transformation
   *
   * @param invocation the current transformation invocation
   */
  @Override
  public final void transform(TransformInvocation invocation) {

    // The variant check runs before any class pool work, so a disabled variant costs nothing
    // beyond reading the configuration.
    String variantName = invocation.getContext().getVariantName();

    // The lazy configuration is first resolved here, at transform time rather than at construction
    // time.
    if (swazzlerConfigurationLazy.getValue().isSwazzlingDisabledForVariant(variantName)) {
      logger.info(String.format("Will skip swazzling. Swazzling is disabled for variant %s.", variantName));
      // No return here: the transformers below copy every input of this variant unchanged, as
      // their own skip checks for a disabled variant say.
    }

    // Every failure below, including a class pool registration failure, is reported once through
    // Sentry and then rethrown.
    try {
      SwazzleTransformer swazzleTransformer;
      try {
        //prepare the classpool first
        long swazzleDependencyTime = System.currentTimeMillis();
        logger.info("Populating class pool from input dependencies.");

        //register the android boot classpath
        registerPathsWithClassPool(
            androidExtension.getBootClasspath().stream().map(File::toString).collect(Collectors.toList()));

        //register all the transform input jars / directories, including the referenced inputs
        registerInputsWithClassPool(invocation.getInputs());
        // Referenced inputs are only added for resolution. They let swazzled classes resolve types
        // that this transform does not rewrite.
        registerInputsWithClassPool(invocation.getReferencedInputs());

        //calculate the time taken
        logger.info(String.format("All input dependencies successfully added to the class pool in %dms.",
            System.currentTimeMillis() - swazzleDependencyTime));
      } catch (NotFoundException e) {
        //wrap and throw
        throw new SwazzleTransformException("An exception was thrown while attempting to register "
            + "dependencies with the class pool.", e);
      }

      //ensure that we handle the transform as incremental or non-incremental
      if (invocation.isIncremental()) {
        logger.info("Executing swazzle transformer: INCREMENTAL");
        // The configuration is resolved again here. The Lazy returns the same value each time, so
        // both branches see the configuration that was checked above.
        swazzleTransformer = new IncrementalSwazzleTransformer(this, classPool, swazzler, swazzlerConfigurationLazy.getValue(),
            smartSwazzlingManager);
      } else {
        logger.info("Executing swazzle transformer: NON-INCREMENTAL");
        swazzleTransformer = new NonIncrementalSwazzleTransformer(this, classPool, swazzler, swazzlerConfigurationLazy.getValue(),
            smartSwazzlingManager);
      }

      //run the transformation
      swazzleTransformer.run(invocation);
    } catch (Exception e) {
      //wrap and rethrow
      SwazzleTransformException swazzleTransformException =
          new SwazzleTransformException("An exception was thrown while attempting a swazzle transformation. "
              + PluginErrorMessages.getProjectCleanNeeded(), e);

      //report the exception
      SentryManager.getInstance().sendException(swazzleTransformException);

      //now throw
      throw swazzleTransformException;
    }
  }

  /**
   * Adds the specified transform inputs to the class pool
   *
   * @param transformInputs the inputs to add
   */
  void registerInputsWithClassPool(Collection<TransformInput> transformInputs) throws NotFoundException {
    //extract each path from all jar and directory inputs
    List<String> inputPaths = transformInputs.stream()
        .map(transformInput -> Arrays.asList(transformInput.getJarInputs(), transformInput.getDirectoryInputs()))
        .flatMap(Collection::stream)
        .flatMap(Collection::stream)
        .map(content -> content.getFile().toString())
        .collect(Collectors.toList());

    //register the paths with the class pool
    registerPathsWithClassPool(inputPaths);
  }

  /**
   * Adds the specified paths to the class pool
   *
   * @param paths the paths to add
   */
  void registerPathsWithClassPool(Collection<String> paths) throws NotFoundException {
    //register each path with swazzler class pool to include it for resolution
    for (String path : paths) {
      // The boot classpath is appended first, so Android platform classes are searched before
      // project inputs when two paths define the same class name.
      classPool.appendClassPath(path);
    }
  }
}

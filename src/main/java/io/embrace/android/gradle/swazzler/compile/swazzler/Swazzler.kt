package io.embrace.android.gradle.swazzler.compile.swazzler

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleManifest
import io.embrace.android.gradle.swazzler.config.swazzle.SwazzleDirective
import javassist.ClassPool
import javassist.CtClass
import javassist.CtNewMethod
import javassist.Modifier
import javassist.NotFoundException

/**
 * Rewrites classes with javassist following the manifest's directives: a targeted method becomes
 * the directive's body, the original is kept as a private method that `$.METHOD` in the body calls,
 * and the init post-body runs at the end of each constructor.
 */
class Swazzler(private val classPool: ClassPool, private val manifest: SwazzleManifest) {

    private val logger = Logger.newLogger(Swazzler::class.java)

    /**
     * Applies every [enabled] directive that targets [ctClass]. Returns true when the class was changed.
     * javassist errors (e.g. a body that doesn't compile) are thrown as they are.
     */
    fun swazzle(ctClass: CtClass, enabled: (SwazzleDirective) -> Boolean): Boolean {
        // Interfaces and annotations have no method bodies to replace.
        if (ctClass.isInterface || ctClass.isAnnotation) {
            return false
        }
        var changed = false
        // Each targeting directive applies all of its methods and its init body, in manifest
        // order.
        manifest.directives.filter { enabled(it) && targets(it, ctClass) }.forEach { directive ->
            directive.methods.forEach { changed = swazzleMethod(ctClass, it) || changed }
            directive.initPostBody?.let { body ->
                ctClass.declaredConstructors.forEach { it.insertAfter(body) }
                // An init body counts as a change only when the class declares a constructor.
                changed = changed || ctClass.declaredConstructors.isNotEmpty()
            }
        }
        return changed
    }

    private fun targets(directive: SwazzleDirective, ctClass: CtClass): Boolean {
        // A target missing from the pool means the directive applies to no class.
        val target = classPool.getOrNull(directive.targetName) ?: return false
        return try {
            // Interface targets match implementers, directly or through a supertype. Class targets
            // match subclasses.
            if (directive.isInterface) ctClass.subtypeOf(target) else ctClass.subclassOf(target)
        } catch (e: NotFoundException) {
            // An unresolvable supertype makes the class count as not targeted instead of failing
            // the build.
            logger.debug("Unresolved supertype of ${ctClass.name}: ${e.message}")
            false
        }
    }

    private fun swazzleMethod(ctClass: CtClass, directive: SwazzleDirective.MethodDirective): Boolean {
        val original = ctClass.declaredMethods.firstOrNull {
            // Both the name and the JVM signature must match, so overloads are left alone.
            it.name == directive.name && it.signature == directive.signature
        } ?: return false
        val originalName = "${directive.name}$ORIGINAL_SUFFIX"
        // Abstract and native methods have no body to keep as the original.
        if (Modifier.isAbstract(original.modifiers) || Modifier.isNative(original.modifiers)) {
            return false
        }
        // Private, so the call from the new body never dispatches to a subclass's own original.
        original.name = originalName
        original.modifiers = Modifier.setPrivate(original.modifiers)
        // `$.METHOD` becomes the renamed original: for onClick that is "onClick$embraceOriginal".
        ctClass.addMethod(CtNewMethod.make(directive.body.replace(METHOD_TOKEN, originalName), ctClass))
        logger.debug("Swazzled ${ctClass.name}.${directive.name}${directive.signature}")
        return true
    }

    private companion object {
        const val METHOD_TOKEN = "\$.METHOD"
        const val ORIGINAL_SUFFIX = "\$embraceOriginal"
    }
}

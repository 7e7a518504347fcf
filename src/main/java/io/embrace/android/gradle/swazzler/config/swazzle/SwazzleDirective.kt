package io.embrace.android.gradle.swazzler.config.swazzle

/**
 * One swazzle directive, read from a map of the config: the target ("interface" or "class"), the
 * methods whose bodies are replaced and an optional "init" map with a constructor "post-body".
 */
class SwazzleDirective(directive: Map<String, Any>) {

    /** A method to replace: [body] is the whole new method, calling the original through `$.METHOD`. */
    data class MethodDirective(val name: String, val signature: String, val body: String)

    /**
     * When a map has both keys, "interface" wins for the target as well.
     */
    val isInterface: Boolean = directive.containsKey("interface")

    /** Binary name of the targeted interface or class, e.g. `android.view.View$OnClickListener`. */
    val targetName: String = (directive["interface"] ?: directive["class"]) as String

    /**
     * A directive without "methods" replaces nothing and can still carry an init body.
     */
    @Suppress("UNCHECKED_CAST")
    val methods: List<MethodDirective> =
        (directive["methods"] as List<Map<String, String>>? ?: emptyList()).map {
            // getValue throws when a method map lacks name, signature or body.
            MethodDirective(it.getValue("name"), it.getValue("signature"), it.getValue("body"))
        }

    /** Code run at the end of each constructor of the target, or null. */
    @Suppress("UNCHECKED_CAST")
    val initPostBody: String? = (directive["init"] as Map<String, String>?)?.get("post-body")
}

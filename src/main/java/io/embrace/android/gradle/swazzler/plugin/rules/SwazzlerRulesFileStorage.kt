package io.embrace.android.gradle.swazzler.plugin.rules

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.io.Serializable
import org.gradle.api.Project

/**
 * Keeps the smart swazzling rules as a JSON file in the project's build folder: for each jar (or
 * class folder) name, the class files seen in it and whether each one was swazzled.
 */
class SwazzlerRulesFileStorage(project: Project) : Serializable {

    val rulesFile: File = File(project.buildDir, "embrace/swazzling-rules.json")

    /** The stored rules, or an empty map when there is no rules file. */
    fun load(): Map<String, Map<String, Boolean>> {
        // A missing file means no rules yet, so nothing is skipped.
        if (!rulesFile.isFile) {
            return emptyMap()
        }
        val type = object : TypeToken<Map<String, Map<String, Boolean>>>() {}.type
        // Gson returns null for an empty file, and that also counts as no rules.
        return Gson().fromJson(rulesFile.readText(), type) ?: emptyMap()
    }

    fun save(rules: Map<String, Map<String, Boolean>>) {
        // Creates the embrace folder under buildDir first, since a clean removes it.
        rulesFile.parentFile.mkdirs()
        rulesFile.writeText(Gson().toJson(rules))
    }

    /** Returns true when a rules file was deleted. */
    fun delete(): Boolean = rulesFile.delete()
}

package io.embrace.android.gradle.swazzler.plugin.rules

import io.embrace.android.gradle.swazzler.Logger
import java.io.Serializable
import java.util.concurrent.ConcurrentHashMap

/**
 * Learns, while swazzling, which classes of each jar were swazzled, and saves that as rules with
 * which later runs skip the jars where nothing was swazzled and the classes known to need nothing.
 */
class SmartSwazzlingManager(private val swazzlerRulesFileStorage: SwazzlerRulesFileStorage) : Serializable {

    /** jar name -> class file name -> swazzled, learned in this build. */
    private val learned = ConcurrentHashMap<String, MutableMap<String, Boolean>>()

    /**
     * Not serialized. After deserialization, the rules reload from the file on first use.
     */
    @Transient
    private var rules: Map<String, Map<String, Boolean>>? = null

    fun onClassProcessed(jar: String, clazz: String, swazzled: Boolean) {
        // The inner map is concurrent too, so reports for one jar from several threads share it. A
        // repeated class keeps the last value.
        learned.getOrPut(jar) { ConcurrentHashMap() }[clazz] = swazzled
    }

    /** True when the rules know [jar] and none of its classes needed swazzling. */
    fun shouldSkipJar(jar: String): Boolean = getRules()[jar]?.values?.none { it } ?: false

    /** True when the rules know [clazz] of [jar] as not needing swazzling. */
    fun shouldSkipClass(jar: String, clazz: String): Boolean = getRules()[jar]?.get(clazz) == false

    /** Saves the stored rules updated with what this build learned. */
    fun saveSwazzlingRules() {
        // For each jar, this build's class map replaces the stored one wholesale. Jars not seen in
        // this build keep their stored rules.
        val updated = swazzlerRulesFileStorage.load() + learned
        swazzlerRulesFileStorage.save(updated)
        // Cached so later skip checks use the saved rules without reading the file again.
        rules = updated
        logger.info("Saved swazzling rules for ${updated.size} jars to ${swazzlerRulesFileStorage.rulesFile}")
    }

    fun deleteSwazzlingRulesFile() {
        if (swazzlerRulesFileStorage.delete()) {
            logger.info("Deleted swazzling rules file ${swazzlerRulesFileStorage.rulesFile}")
        }
        // Dropping the cache makes the next check reload, which gives empty rules once the file is
        // gone.
        rules = null
    }

    private fun getRules(): Map<String, Map<String, Boolean>> =
        rules ?: swazzlerRulesFileStorage.load().also { rules = it }

    private companion object {
        private val logger = Logger.newLogger(SmartSwazzlingManager::class.java)
    }
}

package io.embrace.android.gradle.swazzler.plugin.buildid

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.util.UuidUtils
import java.util.concurrent.ConcurrentHashMap

/**
 * Build ID provider that keeps one build id per variant.
 */
open class DefaultBuildIdProvider : BuildIdProvider {

    private val logger = Logger.newLogger(DefaultBuildIdProvider::class.java)

    /**
     * Keyed by variant name. The map is concurrent, as parallel tasks share this provider, and
     * nothing here removes an entry.
     */
    private val _buildIdsForVariants: MutableMap<String, String> = ConcurrentHashMap()

    /**
     * Returns the build id for the given variant, generating and storing a new one
     * the first time the variant is requested.
     */
    override fun getBuildIdFor(variantName: String?): String? {
        // A null variant gives null and stores nothing.
        if (variantName == null) return null
        // computeIfAbsent creates the id atomically, only on the first request for a variant, and
        // later calls return the stored one.
        return _buildIdsForVariants.computeIfAbsent(variantName) {
            logger.debug("Storing new build id for variant=$variantName")
            UuidUtils.generateEmbraceUuid()
        }
    }

    /**
     * The map is returned as is, not copied, so ids added later show up through this reference.
     */
    override fun getAllBuildIds(): Map<String, String> = _buildIdsForVariants
}

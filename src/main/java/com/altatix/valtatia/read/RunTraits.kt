package com.altatix.valtatia.read

/**
 * The read's input: the few traits of a run — its [platform], the [text] that carries
 * the fingerprints, its listening [ports], the [address] it serves at, and whether it
 * has [settled].
 */
data class RunTraits(
    /** The platform the run targets. */
    val platform: String,
    /** What the pipeline says it runs (a bundle id, an image, an executable). */
    val text: String,
    /** Listening ports of the run. */
    val ports: List<Int> = emptyList(),
    /** The address the app serves at, if it serves. */
    val address: String? = null,
    /** Whether the app has settled. */
    val settled: Boolean = false,
) {
    /**
     * This is computed once at construction. Because it is declared outside the constructor, it is
     * left out of equals, hashCode, toString and the copy parameters.
     */
    val lower: String = text.lowercase()

    /** The app served something reachable: an address or at least one listening port. */
    val serves: Boolean get() = address != null || ports.isNotEmpty()
}

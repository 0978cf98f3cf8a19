package com.altatix.valtatia

/**
 * Resource limits for ValtaTia: sizes of the event and record files, in-memory entry counts,
 * the retained body size and the tap count.
 */
public data class ValtaTiaLimits(
    /** Max event-file bytes. Default 8 MiB. */
    val eventBytes: Long = 8L * 1024 * 1024,
    /** Max events kept. */
    val eventEntries: Int = 20_000,
    /** Max record-file bytes. Default 64 MiB. */
    val recordBytes: Long = 64L * 1024 * 1024,
    /** Max record entries kept. */
    val recordEntries: Int = 5_000,
    /** Largest body kept. Default 256 KiB. */
    val keepBody: Int = 256 * 1024,
    /** Max taps. */
    val maxTaps: Int = 8,
)

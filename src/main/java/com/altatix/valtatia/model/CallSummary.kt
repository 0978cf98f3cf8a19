package com.altatix.valtatia.model

/**
 * A captured call. [status], [durationMs], [error], [record] and [replayOf]
 * are optional and default to null; the byte counts default to zero.
 */
public data class CallSummary(
    val id: Long,
    val tap: String,
    val caller: String,
    val door: String,
    val link: String,
    val method: String,
    val path: String,
    val query: String?,
    val route: String,
    val startedAt: Long,
    val status: Int? = null,
    val durationMs: Long? = null,
    val error: String? = null,
    val requestBytes: Long = 0,
    val responseBytes: Long = 0,
    val record: Long? = null,
    /** If this call is a replay, the id of the call it replays. */
    val replayOf: Long? = null,
)

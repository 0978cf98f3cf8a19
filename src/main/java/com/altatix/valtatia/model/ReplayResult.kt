package com.altatix.valtatia.model

/** The result of a replay: the status, or the error it failed with. */
data class ReplayResult(
    val status: Int?,
    val error: String? = null,
)

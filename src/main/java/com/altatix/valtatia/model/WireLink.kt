package com.altatix.valtatia.model

/**
 * Joins a [caller] to a [door], both named by id so a client can wire them together by lookup.
 */
data class WireLink(
    val id: String,
    val caller: String,
    val door: String,
)

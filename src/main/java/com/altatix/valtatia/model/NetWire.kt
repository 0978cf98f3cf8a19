package com.altatix.valtatia.model

/** A connection between two peers — shown as a wire in the topology. */
data class NetWire(
    val id: String,
    val from: String,
    val to: String,
    val connections: Int,
)

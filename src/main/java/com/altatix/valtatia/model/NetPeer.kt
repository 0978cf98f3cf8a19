package com.altatix.valtatia.model

/**
 * A peer shown as a block in the topology.
 *
 * [ports] are the ports this peer is known on.
 */
data class NetPeer(
    val id: String,
    val name: String,
    val role: Role,
    val product: String? = null,
    val ports: List<Int> = emptyList(),
)

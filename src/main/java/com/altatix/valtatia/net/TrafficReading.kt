package com.altatix.valtatia.net

import com.altatix.valtatia.model.NetFlow
import com.altatix.valtatia.model.NetPeer
import com.altatix.valtatia.model.NetWire

/**
 * One snapshot of the network.
 */
data class TrafficReading(
    val peers: List<NetPeer>,
    val wires: List<NetWire>,
    val flows: List<NetFlow>,
)

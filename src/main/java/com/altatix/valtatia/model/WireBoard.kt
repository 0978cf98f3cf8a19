package com.altatix.valtatia.model

import com.altatix.scene.model.Scene

/**
 * Everything the host draws in one frame.
 *
 * [callers] is the caller-driven view, with [links] naming the door each one leads to. [taps] and
 * [doors] come with it so the wiring can be drawn and followed.
 */
data class WireBoard(
    val version: Long,
    val taps: List<TapView>,
    val callers: List<Caller>,
    val doors: List<Door>,
    val links: List<WireLink>,
    val deployables: List<Deployable>,
    val peers: List<NetPeer>,
    val wires: List<NetWire>,
    val scene: Scene,
)

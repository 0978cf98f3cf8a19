// Stand-in for the maker's scene library (not served by any registry): only what this project calls.
package com.altatix.scene.model

import com.altatix.scene.layout.GridCell
import com.altatix.scene.look.BlockLook
import com.altatix.scene.script.ScriptBlock
import com.altatix.scene.script.ScriptLink
import com.altatix.scene.script.ScriptStep
import com.altatix.scene.script.ScriptZone

/** The shapes a block can be drawn in. */
enum class BlockShape { DEVICE, BOX, QUEUE, CYLINDER, STACK, CLOUD, SLAB }

/** A rendered scene: each block with its look and grid cell, and the links, steps and zones between them. */
data class Scene(
    val title: String,
    val summary: String,
    val blocks: List<Block>,
    val links: List<ScriptLink>,
    val steps: List<ScriptStep>,
    val zones: List<ScriptZone> = emptyList(),
) {
    /** One placed block. */
    data class Block(val block: ScriptBlock, val look: BlockLook, val cell: GridCell)
}

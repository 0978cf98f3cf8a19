// Stand-in for the maker's scene library (not served by any registry): only what this project calls.
package com.altatix.scene.look

import com.altatix.scene.model.BlockShape

/** How a block is drawn: its shape, tone, glyph and how many grid columns it spans. */
data class BlockLook(val shape: BlockShape, val tone: String, val glyph: String, val span: Int)

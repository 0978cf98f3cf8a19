package com.altatix.valtatia.model

import com.altatix.scene.model.BlockShape

/** How a call block renders: its shape, glyph, and tone. */
public data class BlockLook(val shape: BlockShape, val glyph: String, val tone: String)

package com.altatix.valtatia.auto

import com.altatix.valtatia.model.Deployable

/**
 * A plan of tap changes: the taps to close, the rename map, and the taps to open.
 */
public data class TapPlan(
    val close: List<String>,
    val rename: Map<String, String>,
    val open: List<Deployable>,
)

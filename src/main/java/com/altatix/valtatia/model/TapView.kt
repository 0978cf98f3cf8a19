package com.altatix.valtatia.model

/** An open wire as shown to the panel. */
data class TapView(
    val id: String,
    val name: String,
    val target: String,
    val port: Int,
    val url: String,
    val caller: String?,
    val openedAt: Long,
    val deployable: String? = null,
    val auto: Boolean = false,
    val front: Boolean = false,
)

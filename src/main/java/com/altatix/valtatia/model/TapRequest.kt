package com.altatix.valtatia.model

/**
 * Asks for a wire to be opened.
 *
 * [target] is what is to be opened, [name] the peer's name, and [port] and [caller] the wire's
 * identity.
 */
data class TapRequest(
    val target: String = "",
    val name: String? = null,
    val port: Int? = null,
    val caller: String? = null,
)

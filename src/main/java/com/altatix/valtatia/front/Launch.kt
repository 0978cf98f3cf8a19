package com.altatix.valtatia.front

/**
 * A launch: the command, its arguments, and the env it runs under.
 */
public data class Launch(
    val args: List<String>,
    val command: String?,
    val env: Map<String, String>,
)

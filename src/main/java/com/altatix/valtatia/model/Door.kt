/*
 * Immutable door record holding id, tap, method and route strings.
 */
package com.altatix.valtatia.model

data class Door(
    val id: String,
    val tap: String,
    val method: String,
    val route: String,
)

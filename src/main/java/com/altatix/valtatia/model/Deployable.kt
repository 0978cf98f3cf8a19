package com.altatix.valtatia.model

import app.valtatia.RoleClassifier

/**
 * A running thing: its [name], the [appUrl] it is reached at and its [platform].
 * [id] defaults to [name]; [role] defaults to the role derived from [platform].
 */
data class Deployable(
    val name: String,
    val appUrl: String?,
    val platform: String,
    val id: String = name,
    val role: Role = RoleClassifier.roleOf(platform),
    val ports: List<Int> = emptyList(),
    val run: String? = null,
    val door: Int? = null,
    val product: String? = null,
    val note: String? = null,
)

/*
 * Immutable caller record: identity, kind, optional platform, exactness flag and reason text.
 */
package com.altatix.valtatia.model

data class Caller(
    val id: String,
    val name: String,
    val kind: String,
    val platform: String?,
    val exact: Boolean,
    val why: String,
    val guess: String? = null,
)

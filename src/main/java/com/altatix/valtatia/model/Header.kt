package com.altatix.valtatia.model

/** One header: a name and its value. */
data class Header(val name: String, val value: String)

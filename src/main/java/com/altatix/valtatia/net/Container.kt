package com.altatix.valtatia.net

/** One container: its name, the image it is running, and its port mappings. */
data class Container(
    val name: String,
    val image: String,
    val ports: Map<Int, Int>,
)

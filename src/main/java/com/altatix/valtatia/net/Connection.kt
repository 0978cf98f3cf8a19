package com.altatix.valtatia.net

/** One network connection a process holds: its local and remote port and the bytes moved each way. */
data class Connection(
    val pid: Long,
    val process: String,
    val local: Int,
    val remote: Int,
    val bytesIn: Long,
    val bytesOut: Long,
)

package com.altatix.valtatia.net

/**
 * The sockets one run is accountable to: its process ids plus a list of ports.
 */
data class RunSockets(val pids: Set<Long>, val ports: List<Int>) {
    /**
     * Empty pids and ports, so a run without sockets needs no null.
     */
    companion object {
        /** No sockets. */
        val NONE: RunSockets = RunSockets(emptySet(), emptyList())
    }
}

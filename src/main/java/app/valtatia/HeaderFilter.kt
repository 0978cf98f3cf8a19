package app.valtatia

/**
 * Decides which recorded headers may be sent back out.
 *
 * Hop-by-hop headers cannot cross a connection at all. `Host`, `Content-Length` and the rest
 * belong to the outbound request and are rewritten by it. `X-Wire-Caller` and `X-Wire-Replay`
 * are never copied.
 */
object HeaderFilter {

    private val hopByHopHeaders = setOf(
        "connection",
        "keep-alive",
        "proxy-connection",
        "te",
        "trailer",
        "transfer-encoding",
        "upgrade",
    )

    /**
     * Entries are lowercase because the check lowercases the name before lookup, so matching
     * ignores case.
     */
    private val requestBlockedHeaders =
        hopByHopHeaders + setOf(
            "host",
            "content-length",
            "expect",
            "date",
            "from",
            "via",
            "warning",
            "x-wire-caller",
            "x-wire-replay",
        )

    /**
     * Responses drop only hop-by-hop headers plus Content-Length and Date. Other headers, Host
     * among them, are passed on.
     */
    private val responseBlockedHeaders = hopByHopHeaders + setOf("content-length", "date")

    /** Whether a request header may be copied onto an outgoing request. */
    fun allowsRequestHeader(name: String): Boolean = name.lowercase() !in requestBlockedHeaders

    /** Whether a response header may be passed on. Pseudo-headers starting with `:` never are. */
    fun allowsResponseHeader(name: String): Boolean {
        return !name.startsWith(':') && name.lowercase() !in responseBlockedHeaders
    }
}

package com.altatix.valtatia.model

/**
 * One event message.
 *
 * @param type  one of [BOARD], [STARTED], [ENDED], [CLEARED] or [TRAFFIC].
 * @param board the board, if any.
 * @param call  the call summary, if any.
 * @param traffic the live flows, if any.
 */
data class WireEvent(
    val type: String,
    val board: WireBoard? = null,
    val call: CallSummary? = null,
    val traffic: List<NetFlow>? = null,
) {
    /**
     * These strings are the only values [type] is documented to hold; renaming one changes the
     * text each message carries.
     */
    companion object {
        const val BOARD = "board"
        const val STARTED = "started"
        const val ENDED = "ended"
        const val CLEARED = "cleared"
        const val TRAFFIC = "traffic"
    }
}

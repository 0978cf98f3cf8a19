/*
 * Keeps the open tap servers by id and limits how many can be open at once to maxTaps. Opening
 * binds a server off the coroutine thread and then stores it. Closing removes the tap first and
 * then stops it, so a closed id is no longer found even while the stop is still running.
 */
package app.valtatia

import com.sun.net.httpserver.HttpHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import java.io.IOException
import java.net.BindException
import java.util.concurrent.ConcurrentHashMap

class TapRegistry(private val maxTaps: Int) : AutoCloseable {

    private val taps = ConcurrentHashMap<String, TapServer>()

    fun getTap(tapId: String): TapServer? = taps[tapId]

    suspend fun openTap(
        tapId: String,
        port: Int?,
        handler: HttpHandler,
        loopback: Boolean,
    ): TapServer {
        // This early check avoids binding a port when the limit is already reached. It is not
        // enough alone, since taps opened at the same time can all pass it.
        if (taps.size >= maxTaps) {
            throw StatusException(409, "$maxTaps taps are open. Close one to open another.")
        }
        val server = runInterruptible(Dispatchers.IO) { createServer(port, handler, loopback) }
        // The count is checked again as the tap is stored, so taps opened at the same time cannot
        // pass maxTaps together. A tap already open under the same id is closed, not left running.
        synchronized(taps) {
            if (taps.size < maxTaps) return server.also { taps.put(tapId, server)?.close() }
        }
        server.close()
        throw StatusException(409, "$maxTaps taps are open. Close one to open another.")
    }

    suspend fun closeTap(tapId: String) {
        val server = taps.remove(tapId) ?: throw StatusException(404, "That tap is not open.")
        runInterruptible(Dispatchers.IO) { server.close() }
    }

    override fun close() {
        taps.values.forEach { runCatching { it.close() } }
        taps.clear()
    }

    private fun createServer(
        port: Int?,
        handler: HttpHandler,
        loopback: Boolean,
    ): TapServer {
        try {
            // A null port becomes 0, so the system picks any free port.
            return TapServer(port ?: 0, handler, loopback)
        } catch (e: BindException) {
            throw StatusException(409, "Port $port is in use. Choose another, or leave it empty for any free port.")
        } catch (e: IOException) {
            throw StatusException(500, "The tap could not open: ${e.message}")
        }
    }
}

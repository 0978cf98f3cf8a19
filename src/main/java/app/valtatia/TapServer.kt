package app.valtatia

import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.Executors

/**
 * One tap's HTTP server, bound to the loopback address and optionally also to IPv6 `::1` on the
 * same port. Closing the tap stops both servers and the executor.
 */
class TapServer(
    port: Int,
    handler: HttpHandler,
    loopback: Boolean,
) : AutoCloseable {

    /**
     * Shared by both servers. Each exchange gets its own virtual thread.
     */
    private val executor = Executors.newVirtualThreadPerTaskExecutor()

    private val server =
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    // Optionally also listen on `::1` at the same port, when that address can be bound.
    private val loopbackServer =
        if (loopback) {
            // `::1` uses the port the first server actually bound, so with port 0 both share the
            // chosen port. If `::1` cannot be bound, only the first server runs.
            try {
                HttpServer.create(
                    InetSocketAddress(InetAddress.getByName("::1"), server.address.port),
                    0,
                )
            } catch (e: IOException) {
                null
            }
        } else {
            null
        }

    init {
        // The executor must be set before start.
        listOfNotNull(server, loopbackServer).forEach {
            it.executor = executor
            it.createContext("/", handler)
            it.start()
        }
    }

    /**
     * The bound port, which is the one picked when 0 was given.
     */
    val port: Int get() = server.address.port

    override fun close() {
        server.stop(0)
        loopbackServer?.stop(0)
        // stop(0) does not wait for exchanges. shutdownNow interrupts handlers still running.
        executor.shutdownNow()
    }
}

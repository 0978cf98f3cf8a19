/*
 * Lists TCP connections whose both ends are loopback, with byte counters, by running nettop once
 * and parsing its comma-separated output. listConnections checks that the binary is executable,
 * runs it with a 5-second timeout and hands the text to parseConnections, returning an empty list
 * on any exception. parseConnections reads lines in order, remembering the pid and name from the
 * latest process line and emitting a Connection for each following tcp4 or tcp6 line.
 */
package app.valtatia

import com.altatix.valtatia.net.Connection
import com.altatix.process.ProcessSpec
import java.nio.file.Files
import java.nio.file.Path
import kotlin.time.Duration.Companion.seconds

class NettopConnectionSource(
    private val nettopPath: Path = DEFAULT_NETTOP_PATH,
    private val executor: ProcessExecutor = ProcessOptions(),
) : ConnectionProvider {
    /**
     * Re-checked on every access rather than cached.
     */
    val available: Boolean
        get() = Files.isExecutable(nettopPath)

    override fun listConnections(): List<Connection> {
        if (!available) return emptyList()
        // -L 1 asks for a single sample and -J limits the columns to bytes_in and bytes_out, which
        // parseConnections reads as fields 1 and 2.
        return runCatching {
            val output =
                executor.executeSync(
                    ProcessSpec(
                        command =
                            listOf(
                                nettopPath.toString(),
                                "-L",
                                "1",
                                "-m",
                                "tcp",
                                "-n",
                                "-x",
                                "-J",
                                "bytes_in,bytes_out",
                            ),
                        redirectErrorStream = true,
                    ),
                    timeout = 5.seconds,
                ).output
            parseConnections(output)
        }.getOrDefault(emptyList())
    }

    companion object {
        private val DEFAULT_NETTOP_PATH = Path.of("/usr/bin/nettop")

        // Process lines ("name.pid") precede their "tcp4 "/"tcp6 " connection lines.
        fun parseConnections(output: String): List<Connection> {
            val connections = mutableListOf<Connection>()
            var currentPid: Long? = null
            // Carries over across connection lines until the next process line replaces it.
            var currentProcessName = ""

            output.lineSequence().forEach { line ->
                val fields = line.split(',')
                val process = fields.firstOrNull().orEmpty()
                // Blank lines are skipped without resetting the current process.
                if (process.isEmpty()) return@forEach
                // Any other first field counts as a process line: "node.4321" gives name "node"
                // and pid 4321, while a name with no dot, a leading dot or a non-numeric suffix
                // sets the pid to null, so its connection lines are skipped.
                if (!process.startsWith("tcp4 ") && !process.startsWith("tcp6 ")) {
                    val dotIndex = process.lastIndexOf('.')
                    currentPid = if (dotIndex > 0) process.substring(dotIndex + 1).toLongOrNull() else null
                    currentProcessName = if (dotIndex > 0) process.substring(0, dotIndex) else process
                    return@forEach
                }

                val pid = currentPid ?: return@forEach
                val isIpv6 = process.startsWith("tcp6")
                // Cuts the five-character "tcp4 " or "tcp6 " prefix; the rest must split on "<->"
                // into exactly one local and one remote endpoint.
                val endpoints = process.substring(5).split("<->")
                if (endpoints.size != 2) return@forEach

                val local = parseEndpoint(endpoints[0], isIpv6) ?: return@forEach
                val remote = parseEndpoint(endpoints[1], isIpv6) ?: return@forEach
                if (!local.first.isLoopback() || !remote.first.isLoopback()) return@forEach

                // Missing or non-numeric byte columns become 0.
                connections +=
                    Connection(
                        pid = pid,
                        process = currentProcessName,
                        local = local.second,
                        remote = remote.second,
                        bytesIn = fields.getOrNull(1)?.toLongOrNull() ?: 0L,
                        bytesOut = fields.getOrNull(2)?.toLongOrNull() ?: 0L,
                    )
            }

            return connections
        }

        private fun parseEndpoint(
            value: String,
            isIpv6: Boolean,
        ): Pair<String, Int>? {
            val portIndex = if (isIpv6) value.lastIndexOf('.') else value.lastIndexOf(':')
            if (portIndex <= 0) return null
            val port = value.substring(portIndex + 1).toIntOrNull()?.takeIf { it in 1..65_535 } ?: return null
            val host = value.substring(0, portIndex).removePrefix("[").removeSuffix("]")
            return host to port
        }

        private fun String.isLoopback(): Boolean =
            startsWith("127.") ||
                this == "::1" ||
                this == "localhost" ||
                this == "::ffff:127.0.0.1"
    }
}

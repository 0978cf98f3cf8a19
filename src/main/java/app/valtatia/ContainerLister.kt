/*
 * Runs the docker ps query and parses its combined output, line by line, into Container values
 * whose port maps lead from published host TCP ports to container ports. listContainers makes the
 * process call, while parseContainers and parseContainerLine do the parsing, with
 * portMappingPattern picking mappings out of the ports column.
 */
package app.valtatia

import com.altatix.valtatia.net.Container
import com.altatix.process.ProcessSpec
import kotlin.time.Duration.Companion.seconds

/**
 * Lists running Docker containers by discovery.
 *
 * Asks `docker ps` for names, images, published ports and compose service labels. Returns an empty list when the command
 * fails or reports an error.
 */
object ContainerLister : ContainerProvider {

    private val defaultOptions = ProcessOptions()

    /**
     * An exception from building or running the command also ends in an empty list, so callers
     * never see a failure.
     */
    override fun listContainers(): List<Container> = runCatching { val command = ProcessSpec(
        command = listOf(
            "docker",
            "ps",
            "--format",
            "{{.Names}}\t{{.Image}}\t{{.Ports}}\t{{.Label \"com.docker.compose.service\"}}",
        ),
        redirectErrorStream = true,
    )
    val result = runProcess(defaultOptions, command, timeout = 4.seconds)
    if (result.ok) parseContainers(result.output) else emptyList() }.getOrElse { emptyList() }

    internal fun parseContainers(output: String): List<Container> = output.lineSequence().filter { it.isNotBlank() }.mapNotNull { parseContainerLine(it) }
        .toList()

    private fun parseContainerLine(line: String): Container? {
        val fields = line.split('\t')
        // A line missing the name, image or ports field is skipped, and the rest of the list is
        // still parsed.
        if (fields.size < 3) return null
        // Host port -> container port; host ranges are capped at 64 extra ports.
        val ports = buildMap<Int, Int> {
            portMappingPattern.findAll(fields[2]).forEach { match ->
                val hostStart = match.groupValues[1].toIntOrNull()?.takeIf { it in 1..65535 } ?: return@forEach
                val hostEnd = (match.groupValues[2].toIntOrNull() ?: hostStart).coerceAtLeast(hostStart).coerceAtMost(hostStart + 64).coerceAtMost(65535)
                val containerStart = match.groupValues[3].toIntOrNull()?.takeIf { it in 1..65535 } ?: return@forEach
                for (port in hostStart..hostEnd) {
                    val containerPort = containerStart + (port - hostStart)
                    if (containerPort !in 1..65535) continue
                    // When a later entry lists the same host port, the first mapping is kept.
                    putIfAbsent(port, containerPort)
                }
            }
        }
        // The compose service label is used as the name when present; a blank or missing label
        // falls back to the container name.
        return Container(
            name = fields.getOrNull(3)?.takeIf { it.isNotBlank() } ?: fields[0],
            image = fields[1],
            ports = ports,
        )
    }

    private val portMappingPattern = Regex("""(?:[\d.]+|\[::]|::):(\d+)(?:-(\d+))?->(\d+)(?:-(\d+))?/tcp""")
}

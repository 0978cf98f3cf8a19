/*
 * Finds the TCP ports a run is listening on by running lsof. openSockets first asks lsof for
 * listeners of the given pid and all its descendants and returns those if any port is found.
 * Otherwise it scans every listener on the machine and attributes a process to the run when it
 * started no earlier than one second before startMillis and its working directory lies under dir.
 * Every lsof call goes through runLsof, which parses the field output with parseLsofOutput and
 * yields an empty map on any exception.
 */
package app.valtatia

import com.altatix.valtatia.net.RunSockets
import com.altatix.process.ProcessSpec
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.util.Optional
import kotlin.time.Duration.Companion.seconds

class LsofSocketSource(
    private val lsofPath: Path = DEFAULT_LSOF_PATH,
    private val executor: ProcessExecutor = ProcessOptions(),
) : SocketFactory {
    override fun openSockets(
        pid: Long?,
        dir: String,
        startMillis: Long,
    ): RunSockets {
        // Without a runnable lsof the result is only the given pid (an empty set when pid is null)
        // and no ports.
        if (!Files.isExecutable(lsofPath)) {
            return RunSockets(setOfNotNull(pid), emptyList())
        }
        val trackPids =
            if (pid != null) {
                // An exited process gives an empty Optional, so nothing is tracked and the fast
                // path is skipped.
                ProcessHandle.of(pid).map { it.collectPidTree(pid) }.orElse(emptyList())
            } else {
                emptyList()
            }
        // One lsof call limited with -p to the comma-joined tree, e.g. "1200,1201"; skipped when
        // the tree is empty.
        val fastListeners = trackPids.takeIf { it.isNotEmpty() }?.let { listenersByPid("-p", it.joinToString(",")) }.orEmpty()
        // The check runs before ignored ports are dropped, so a tree listening only on ignored
        // ports still returns here with an empty port list.
        if (fastListeners.values.flatten().isNotEmpty()) {
            return RunSockets(trackPids.toSet(), fastListeners.values.flatten().filterIgnoredPorts())
        }

        // Fall back to other listeners started since the run began whose working directory lies under dir.
        val selfPid = ProcessHandle.current().pid()
        val otherListenersByPid =
            listenersByPid().filterKeys {
                // Excludes this process and the tree already tracked.
                it != selfPid && it !in trackPids
            }
        // Processes whose start instant cannot be read count as not started within the run.
        val candidates =
            otherListenersByPid.keys.filter { candidatePid ->
                ProcessHandle.of(candidatePid).flatMap { handle ->
                    handle.startInstantOf().map { it.startedWithin(startMillis) }
                }.orElse(false)
            }
        // A single lsof call fetches the cwd of all candidates.
        val cwds = candidates.takeIf { it.isNotEmpty() }?.let { cwdByPid(it) }.orEmpty()
        val rootAbs = Path.of(dir).normalize()
        // runCatching turns a cwd string that Path.of rejects into a non-match instead of an
        // exception.
        val attributedPids =
            candidates.filter { candidatePid ->
                cwds[candidatePid]?.let { raw ->
                    runCatching { Path.of(raw).normalize().startsWith(rootAbs) }.getOrDefault(false)
                } == true
            }
        // The tree's pids are kept even though it had no listeners; ports come only from
        // attributed processes.
        val trackedPids = trackPids.toSet() + attributedPids
        return RunSockets(
            pids = trackedPids,
            ports =
                attributedPids.flatMap { candidatePid ->
                    otherListenersByPid[candidatePid] ?: emptyList()
                }.filterIgnoredPorts(),
        )
    }

    // Drops debugger and live-reload ports, then dedupes and sorts.
    private fun List<Int>.filterIgnoredPorts(): List<Int> =
        filterNot {
            it in
                setOf(
                    5005,
                    9229,
                    9230,
                    35729,
                    24678,
                )
        }.distinct().sorted()

    /**
     * -a ANDs the TCP, LISTEN and extra selections, and -nP keeps hosts and ports numeric. A name
     * such as "*:8080" yields 8080 from the text after the last colon; names without a numeric
     * port are dropped.
     */
    private fun listenersByPid(vararg args: String): Map<Long, List<Int>> =
        runLsof(listOf("-a", "-iTCP", "-sTCP:LISTEN", "-nP") + args + "-Fpn")
            .mapValues { (_, names) -> names.mapNotNull { it.substringAfterLast(':').toIntOrNull() } }

    /**
     * The first name field of each pid is taken as its cwd; pids without one are left out of the
     * map.
     */
    private fun cwdByPid(pids: List<Long>): Map<Long, String> =
        runLsof(listOf("-a", "-d", "cwd", "-p", pids.joinToString(","), "-Fpn"))
            .mapNotNull { (pid, names) -> names.firstOrNull()?.let { pid to it } }
            .toMap()

    /**
     * Stderr is merged into the output, and merged lines starting with neither "p" nor "n" are
     * ignored by the parser.
     */
    private fun runLsof(args: List<String>): Map<Long, List<String>> =
        runCatching {
            parseLsofOutput(
                executor.executeSync(
                    ProcessSpec(command = listOf(lsofPath.toString()) + args, redirectErrorStream = true),
                    timeout = 5.seconds,
                ).output,
            )
        }.getOrElse { emptyMap() }

    /**
     * descendants() covers the whole subtree, not only direct children, and the root is listed
     * first.
     */
    private fun ProcessHandle.collectPidTree(rootPid: Long): List<Long> =
        listOf(rootPid) + descendants().map { it.pid() }.toList()

    private fun ProcessHandle.startInstantOf(): Optional<Instant> = info().startInstant()

    /**
     * With startMillis 10_000, a process started at 9_000 ms qualifies and one at 8_999 does not.
     */
    private fun Instant.startedWithin(startMillis: Long): Boolean = toEpochMilli() >= startMillis - 1_000

    companion object {
        private val DEFAULT_LSOF_PATH = Path.of("/usr/sbin/lsof")

        // Groups lsof -F "n" fields under the preceding "p" (pid) field.
        fun parseLsofOutput(output: String): Map<Long, List<String>> {
            val result = mutableMapOf<Long, MutableList<String>>()
            var currentPid: Long? = null
            output.lines().forEach { line ->
                when {
                    // A non-numeric pid resets currentPid to null, so the following names are
                    // discarded until the next valid "p" line.
                    line.startsWith("p") -> currentPid = line.substring(1).toLongOrNull()
                    // Names before any valid pid are dropped, and a pid with no "n" lines never
                    // gets an entry.
                    line.startsWith("n") -> currentPid?.let { result.getOrPut(it) { mutableListOf() }.add(line.substring(1)) }
                }
            }
            return result
        }
    }
}

package app.valtatia

import com.altatix.process.ProcessSpec
import java.io.IOException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.time.Duration

/** Runs a command and waits for what it printed. */
interface ProcessExecutor {
    /** Throws when the command cannot start, or is killed past [timeout]. */
    fun executeSync(spec: ProcessSpec, timeout: Duration): ProcessResult
}

/** What a finished command left: its exit code and output. */
class ProcessResult(val exitCode: Int, val output: String) {
    val ok: Boolean get() = exitCode == 0
}

/** The default executor: a plain child process, killed once its time is up. */
class ProcessOptions : ProcessExecutor {
    override fun executeSync(spec: ProcessSpec, timeout: Duration): ProcessResult {
        val builder = ProcessBuilder(spec.command).redirectErrorStream(spec.redirectErrorStream)
        if (!spec.redirectErrorStream) builder.redirectError(ProcessBuilder.Redirect.DISCARD)
        val process = builder.start()
        // Read beside the wait, so a full pipe cannot keep the command from finishing.
        val output = CompletableFuture.supplyAsync { process.inputStream.readAllBytes().toString(Charsets.UTF_8) }
        if (!process.waitFor(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)) {
            process.destroyForcibly()
            throw IOException("${spec.command.first()} did not finish within $timeout.")
        }
        return ProcessResult(process.exitValue(), output.get())
    }
}

fun runProcess(options: ProcessExecutor, spec: ProcessSpec, timeout: Duration): ProcessResult =
    options.executeSync(spec, timeout)

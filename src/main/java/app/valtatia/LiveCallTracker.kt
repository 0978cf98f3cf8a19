/*
 * Turns each call through one tap into a CallSummary when it starts and a stored CallRecord when
 * it ends, and publishes a started and an ended WireEvent on the log. summarizeCall first updates
 * the topology with the caller, method and path template, then reads back the door and link for
 * them. recordOutcome expects that same summary back and fills in status, timing and body sizes.
 * Call ids come from the AtomicLong passed in, which is incremented once per call.
 */
package app.valtatia

import com.altatix.valtatia.model.CallRecord
import com.altatix.valtatia.model.CallSummary
import com.altatix.valtatia.model.Caller
import com.altatix.valtatia.model.WireEvent
import com.altatix.valtatia.tap.CallOutcome
import java.util.concurrent.atomic.AtomicLong

/** Records calls through a tap and publishes their start and end as events. */
internal class LiveCallTracker(
    private val tapId: String,
    private val topologies: TopologyStore,
    private val eventBus: LiveLog,
    private val callIds: AtomicLong,
    private val clock: () -> Long,
) : CallTracker {

    override fun summarizeCall(
        caller: Caller,
        method: String,
        path: String,
        query: String?,
        parentId: Long?,
    ): CallSummary {
        val template = PathTemplate.template(path)
        val topology = topologies.updateTopology { it.seen(tapId, caller, method, template) }
        // Both lookups rely on the topology returned by updateTopology holding this door and link.
        // If either is missing, a NullPointerException is thrown before an id is taken or any
        // event is sent.
        val door = topology.door(tapId, method, template)!!
        val link = topology.link(caller.id, door.id)!!
        val summary =
            CallSummary(
                id = callIds.incrementAndGet(),
                tap = tapId,
                caller = caller.id,
                door = door.id,
                link = link.id,
                method = method,
                path = path,
                query = query,
                route = template,
                startedAt = clock(),
                replayOf = parentId,
            )
        eventBus.recordEvent(WireEvent(type = WireEvent.STARTED, call = summary), summary.estimateSize())
        return summary
    }

    override fun recordOutcome(
        summary: CallSummary,
        caller: Caller,
        outcome: CallOutcome,
    ) {
        // The stored record keeps this summary without a record id, because the id exists only
        // after recordCall returns. Only the ended event's copy carries it.
        val finished =
            summary.copy(
                status = outcome.status,
                durationMs = outcome.durationMs,
                error = outcome.error,
                requestBytes = outcome.requestBody.size,
                responseBytes = outcome.responseBody.size,
            )
        val detail =
            CallRecord(
                call = finished,
                caller = caller,
                target = outcome.target,
                requestHeaders = outcome.requestHeaders,
                requestBody = outcome.requestBody,
                responseHeaders = outcome.responseHeaders,
                responseBody = outcome.responseBody,
            )
        // Rough estimate of the memory the stored call takes.
        val size =
            1024L +
                outcome.rawRequest.size +
                2L * (outcome.requestBody.kept + outcome.responseBody.kept) +
                (outcome.requestHeaders + outcome.responseHeaders)
                    .sumOf { it.name.length + it.value.length }
        // Estimate example: raw request 300, kept bodies 100 and 200, headers 150 characters gives
        // 1024 + 300 + 600 + 150 = 2074. recordCall returns the id the call is kept under, and the
        // ended event carries it as its record.
        val record = eventBus.recordCall(RecordedCall(detail, outcome.rawRequest), size)
        eventBus.recordEvent(
            WireEvent(type = WireEvent.ENDED, call = finished.copy(record = record)),
            finished.estimateSize(),
        )
    }

    /**
     * The event size is a fixed 512 plus the lengths of path, query and error. For example, a path
     * of 20 with no query or error gives 532.
     */
    private fun CallSummary.estimateSize(): Long = 512L + path.length + (query?.length ?: 0) + (error?.length ?: 0)
}

/*
 * Keeps two size-limited buffers, one for wire events and one for recorded calls. Callers append
 * with a byte estimate. Calls are looked up by the id that append returns, and events are streamed
 * to watchers while a state flow counts the active watchers.
 */
package app.valtatia

import com.altatix.eventlog.LogLimits
import com.altatix.eventlog.LogPage
import com.altatix.valtatia.ValtaTiaLimits
import com.altatix.valtatia.model.WireEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.update

/** Bounded event and call logs, with paging and a live event feed that counts its watchers. */
public class LiveLog(
  private val limits: ValtaTiaLimits,
) : AutoCloseable {
  private val eventLog = LogBuffer<WireEvent>(
    limits = LogLimits(limits.eventBytes, limits.eventEntries),
  )
  private val callLog = LogBuffer<RecordedCall>(
    limits = LogLimits(limits.recordBytes, limits.recordEntries),
  )

  /**
   * Current number of collectors of watchEvents flows.
   */
  private val activeCountState = MutableStateFlow(0)
  public val activeCount: StateFlow<Int> = activeCountState.asStateFlow()

  public fun recordEvent(
    event: WireEvent,
    bytes: Long,
  ) {
    // The estimate is clamped to between 64 and the event byte limit, so 10 is stored as 64 and
    // anything above the limit as the limit.
    eventLog.append(event, 1, maxBytes = bytes.coerceIn(64L, limits.eventBytes).toInt())
  }

  public fun recordCall(call: RecordedCall, bytes: Long): Long? {
    // Returns null when the buffer keeps no entry for this call; otherwise it returns the id that
    // findCall later takes.
    val retained = callLog.append(call, 1, maxBytes = bytes.coerceIn(64L, limits.recordBytes).toInt())
    return retained?.id()
  }

  public fun findCall(recordId: Long): RecordedCall {
    // The id check keeps a page that starts at a different entry from being returned. A missing
    // call becomes a 410.
    return callLog.page(recordId, 1).entries
      .firstOrNull { it.id() == recordId }
      ?.value()
      ?: throw StatusException(
        410,
        "That call is no longer kept: newer calls pushed it out, or it was cleared.",
      )
  }

  /**
   * Each collection counts separately. onCompletion also runs on cancellation or error, so the
   * count drops when a watcher goes away.
   */
  public fun watchEvents(cursor: Long): Flow<LogPage<WireEvent>> {
    return eventLog.watch(cursor)
      .onStart { activeCountState.update { it + 1 } }
      .onCompletion { activeCountState.update { it - 1 } }
  }

  public fun clearAll() {
    eventLog.clear()
    callLog.clear()
    // Recorded after both clears so the marker itself survives and watchers learn the logs were
    // emptied.
    recordEvent(WireEvent(type = WireEvent.CLEARED), bytes = 64)
  }

  override fun close() {
    eventLog.close()
    callLog.close()
  }
}

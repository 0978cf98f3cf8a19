package app.valtatia

import com.altatix.eventlog.LogLimits
import com.altatix.eventlog.LogPage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.takeWhile

/**
 * A bounded log kept in memory. Ids start at 1 and only grow, clearing included; the oldest
 * entries go once the entry or byte limit is passed.
 */
class LogBuffer<T>(private val limits: LogLimits) : AutoCloseable {

    private class Kept<T>(val entry: LogPage.Entry<T>, val bytes: Long, val entries: Int)

    private val kept = ArrayDeque<Kept<T>>()
    private var bytes = 0L
    private var count = 0L
    private var lastId = 0L

    /** Bumped on every change; watchers wake on it and stop once [closed]. */
    private val changes = MutableStateFlow(0L)

    @Volatile
    private var closed = false

    /**
     * Keeps [value] as one or more [entries] of [maxBytes] together, pushing out the oldest past the
     * limits. Null when the log is closed or the value alone is past the byte limit.
     */
    fun append(value: T, entries: Int, maxBytes: Int): LogPage.Entry<T>? {
        val entry = synchronized(this) {
            if (closed || maxBytes > limits.bytes()) return null
            val added = Kept(LogPage.Entry(++lastId, value), maxBytes.toLong(), entries)
            kept.addLast(added)
            bytes += added.bytes
            count += entries
            while (count > limits.entries() || bytes > limits.bytes()) {
                val gone = kept.removeFirst()
                bytes -= gone.bytes
                count -= gone.entries
            }
            added.entry.takeIf { kept.lastOrNull() === added }
        }
        changes.value += 1
        return entry
    }

    /** Up to [max] kept entries from [fromId] on, oldest first. */
    fun page(fromId: Long, max: Int): LogPage<T> = synchronized(this) {
        LogPage(kept.asSequence().map { it.entry }.filter { it.id() >= fromId }.take(max).toList())
    }

    /** What is kept from [cursor] on, then each new entry as it comes, until the log is closed. */
    fun watch(cursor: Long): Flow<LogPage<T>> = flow {
        var next = cursor
        var first = true
        changes.takeWhile { !closed }.collect {
            val page = page(next, Int.MAX_VALUE)
            if (first || page.entries.isNotEmpty()) emit(page)
            first = false
            page.entries.lastOrNull()?.let { next = it.id() + 1 }
        }
    }

    fun clear() {
        synchronized(this) {
            kept.clear()
            bytes = 0
            count = 0
        }
        changes.value += 1
    }

    override fun close() {
        closed = true
        changes.value += 1
    }
}

/*
 * Holds the current topology, changed only through an optimistic retry loop. Each newly installed
 * topology is passed to publish, which logs its board as a BOARD event into the shared LiveLog. A
 * version counter keeps a board from being logged twice or out of order.
 */
package app.valtatia

import com.altatix.valtatia.board.Topology
import com.altatix.valtatia.model.WireBoard
import com.altatix.valtatia.model.WireEvent
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow

/** Shared mutable topology state plus the one place a changed board becomes an event/log entry. */
internal class TopologyStore(private val logs: LiveLog) {
  private val topologyState = MutableStateFlow(Topology())
  /**
   * Starts at -1 so a first topology with version zero or more is always published.
   */
  private val lastVersion = AtomicLong(-1)

  init {
    publish(topologyState.value)
  }

  val topology: Topology
    get() = topologyState.value

  val board: WireBoard
    get() = topology.board()

  /**
   * Under contention the update lambda may run several times, so it should only compute a new
   * value from its argument.
   */
  fun updateTopology(update: (Topology) -> Topology): Topology {
    while (true) {
      val current = topologyState.value
      val next = update(current)
      if (topologyState.compareAndSet(current, next)) {
        return publish(next)
      }
    }
  }

  private fun publish(topology: Topology): Topology {
    while (true) {
      val previous = lastVersion.get()
      // Concurrent publishers race on lastVersion, so each version is logged at most once and an
      // older one arriving late is skipped.
      if (topology.version <= previous) {
        return topology
      }
      if (lastVersion.compareAndSet(previous, topology.version)) {
        val board = topology.board()
        // For 3 blocks and 2 links this gives 2048 + 1200 + 400 = 3648 bytes.
        val byteEstimate = 2048L + board.scene.blocks.size * 400 + board.scene.links.size * 200
        logs.recordEvent(WireEvent(WireEvent.BOARD, board = board), byteEstimate)
        return topology
      }
    }
  }
}

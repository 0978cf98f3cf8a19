/*
 * Coordinates deployed apps, local proxy taps, a live event log and a topology board behind the
 * WireSession interface. deploy stores the deployable list, lets TapPlanner decide which taps to
 * close, rename or open, then opens new ones through startDeployable and startTap. Each tap gets a
 * ProxyHandler whose caller lookup runs through resolveCaller, which reads the group owners that
 * findBoard records. Mutable state sits in atomic references that are swapped whole. deploy must
 * run first, because findBoard, fetchTapView and resolveCaller all look up deployables from that
 * list.
 */
package app.valtatia

import com.altatix.eventlog.LogPage
import com.altatix.valtatia.ValtaTiaLimits
import com.altatix.valtatia.model.CallRecord
import com.altatix.valtatia.model.Caller
import com.altatix.valtatia.model.Deployable
import com.altatix.valtatia.model.NetFlow
import com.altatix.valtatia.model.NetPeer
import com.altatix.valtatia.model.NetWire
import com.altatix.valtatia.model.ReplayResult
import com.altatix.valtatia.model.TapRequest
import com.altatix.valtatia.model.TapView
import com.altatix.valtatia.model.WireBoard
import com.altatix.valtatia.model.WireEvent
import java.net.URI
import java.net.http.HttpClient
import java.time.Duration
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

class ValtaTiaService(
    private val limits: ValtaTiaLimits = ValtaTiaLimits(),
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val httpClient: HttpClient = HttpClient.newBuilder()
        .version(HttpClient.Version.HTTP_1_1)
        .followRedirects(HttpClient.Redirect.NEVER)
        .connectTimeout(Duration.ofSeconds(5))
        .build(),
    private val callerResolver: CallerChain = CallerChain.default,
) : WireSession {
    private val eventStore = LiveLog(limits)
    private val boardStore = TopologyStore(eventStore)
    private val tapRegistry = TapRegistry(limits.maxTaps)
    private val replayer = ReplayClient(httpClient)
    // Replaced as a whole list on each deploy, never edited in place.
    private val deployables = AtomicReference(emptyList<Deployable>())
    // Maps a group key to a deployable id; findBoard writes it and resolveCaller passes a snapshot
    // of it to callerResolver.
    private val tapOwners = AtomicReference(emptyMap<String, String>())
    // Runs added by listTapViews; the set is handed to TapPlanner on every deploy.
    private val closingRunIds = AtomicReference(emptySet<String>())
    // Shared by every tap's LiveCallTracker, so call ids come from one counter across all taps.
    private val callIds = AtomicLong(0)
    // Gives tap ids t1, t2 and so on in opening order.
    private val tapSequence = AtomicLong(0)

    override fun observeState(): StateFlow<Int> = eventStore.activeCount

    override fun currentBoard(): WireBoard = boardStore.board

    override suspend fun deploy(newDeployables: List<Deployable>) {
        // Stored before planning so any startTap caller lookup made during this deploy already
        // sees the new list.
        deployables.set(newDeployables)
        boardStore.updateTopology { it.withDeployables(newDeployables) }
        val plan = TapPlanner.planTaps(newDeployables, boardStore.topology.taps, closingRunIds.get())
        // Closes run before opens, and each step is wrapped in runCatching so one failing tap does
        // not stop the rest of the plan.
        plan.close.forEach { tapId -> runCatching { closeTap(tapId) } }
        plan.rename.forEach { (tapId, name) -> boardStore.updateTopology { it.withTapName(tapId, name) } }
        for (deployable in plan.open) runCatching { startDeployable(deployable) }
    }

    override fun findBoard(groupKey: String, deployableId: String?): WireBoard {
        if (deployableId == null) {
            // A null id removes this group's owner entry instead of setting one.
            tapOwners.updateAndGet { it - groupKey }
            return currentBoard()
        }
        val deployable = deployables.get().firstOrNull { it.id == deployableId}
            ?: throw StatusException(404, "That runner is not running.")
        tapOwners.updateAndGet { it + (groupKey to deployable.id) }
        // "g:web:Chrome" gives kind "web" and platform "Chrome"; "web:" and "web" both give a null
        // platform.
        val (kind, platform) = groupKey.removePrefix("g:").split(':', limit = 2)
            .let { parts -> parts[0] to parts.getOrNull(1)?.takeIf(String::isNotEmpty) }
        return boardStore.updateTopology {
            it.rematched(groupKey, CallerFactory.build(deployable, kind, platform, direct = true, "You said this is ${deployable.name}.", groupKey))
        }.board()
    }

    override fun publishTopology(peers: List<NetPeer>, wires: List<NetWire>, flows: List<NetFlow>) {
        boardStore.updateTopology { it.withNet(peers, wires) }
        // Only flows that moved bytes are logged; with three such flows the size estimate is 256 +
        // 3 * 96 = 544.
        val moving = flows.filter { it.sent > 0 || it.received > 0 }
        if (moving.isNotEmpty()) eventStore.recordEvent(
            WireEvent(WireEvent.TRAFFIC, traffic = moving),
            bytes = 256L + moving.size * 96,
        )
    }

    override suspend fun fetchTapView(request: TapRequest): TapView {
        val target = TargetParser.normalizeTarget(request.target)
        // A null port is allowed through; the check only rejects explicit values outside 1 to
        // 65535.
        if (request.port != null && request.port !in 1..65535) throw StatusException(400, "A port is between 1 and 65535.")
        val origin = CallerFactory.normalizeOrigin(target)
        val deployable = deployables.get().firstOrNull { CallerFactory.normalizeOrigin(it.appUrl) == origin }
        val name = request.name?.trim().takeIf { !it.isNullOrEmpty() }
            ?: deployable?.name
            ?: URI(target).let { "${it.host}:${if (it.port >= 0) it.port else 80}" }
        val owner = request.caller?.trim()?.takeIf { it.isNotEmpty() }
        return startTap(target, name, request.port, owner, deployable?.id)
    }

    override suspend fun listTapViews(id: String): List<TapView> {
        // A tap only marks its run as closing when it was opened automatically and its deployable
        // is still in the current list.
        val doomed = boardStore.topology.taps.firstOrNull { it.id == id }
            ?.takeIf { it.auto }?.deployable
            ?.let { wanted -> deployables.get().firstOrNull { it.id == wanted} }
            ?.run
        doomed?.let { runId -> closingRunIds.updateAndGet { it + runId } }
        return closeTap(id)
    }

    override fun streamEvents(fromSequence: Long): Flow<LogPage<WireEvent>> = eventStore.watchEvents(fromSequence)

    override suspend fun fetchCallRecord(id: Long): CallRecord = eventStore.findCall(id).record

    override suspend fun replayCall(id: Long): ReplayResult {
        val call = eventStore.findCall(id)
        // Replays through the tap that recorded the call, looked up by the tap id stored in the
        // record.
        return replayer.replay(id, call, tapRegistry.getTap(call.record.call.tap))
    }

    override fun reset() {
        // Clears the log and board only; deployables, owners and open taps are kept.
        eventStore.clearAll()
        boardStore.updateTopology { it.cleared() }
    }

    override fun close() {
        tapRegistry.close()
        eventStore.close()
    }

    private suspend fun startDeployable(deployable: Deployable) {
        val appUrl = deployable.appUrl ?: return
        val target = TargetParser.normalizeTarget(appUrl)
        // Tries each candidate port in order and stops at the first tap that opens.
        listOfNotNull(
            deployable.door?.let { it to true },
            TargetParser.portWithOffset(target)?.let { it to false },
            null to false,
        ).firstNotNullOfOrNull { (door, fixed) ->
            runCatching { startTap(target, deployable.name, door, null, deployable.id, auto = true, fixed = fixed) }.getOrNull()
        }
    }

    private suspend fun startTap(target: String, name: String, port: Int?, caller: String?, deployable: String?, auto: Boolean = false, fixed: Boolean = false): TapView {
        // The id is taken before the tap opens, so a tap that fails to open still uses up a
        // number.
        val id = "t${tapSequence.incrementAndGet()}"
        val handler = ProxyHandler(
            backendUrl = target,
            client = httpClient,
            captureLimit = limits.keepBody,
            callerFactory = { headers, replayId -> resolveCaller(headers, replayId, caller, deployable ?: name) },
            recorder = LiveCallTracker(id, boardStore, eventStore, callIds, clock),
        )
        // fixed is true only for the deployable's own door, and that value is shown as front on
        // the view.
        val tap = tapRegistry.openTap(id, port, handler, fixed)
        // A tap whose local address is its own target would forward to itself.
        if (CallerFactory.normalizeOrigin("http://localhost:${tap.port}") != CallerFactory.normalizeOrigin(target)) return TapView(
            id = id,
            name = name,
            target = target,
            port = tap.port,
            url = "http://localhost:${tap.port}",
            caller = caller,
            openedAt = clock(),
            deployable = deployable,
            auto = auto,
            front = fixed,
        ).also { view -> boardStore.updateTopology { it.withTap(view) } }
        // The tap has already been opened, so it is closed here before the error is thrown.
        tapRegistry.closeTap(id)
        throw StatusException(400, "A tap cannot be in front of itself.")
    }

    // Returns the taps that remain on the board after removal.
    private suspend fun closeTap(id: String): List<TapView> {
        tapRegistry.closeTap(id)
        return boardStore.updateTopology { it.withoutTap(id) }.taps
    }

    private fun resolveCaller(getHeader: (String) -> String?, replayId: Long?, caller: String?, deployable: String?): Caller {
        // A recorded call that can be found by the given id lends its caller.
        if (replayId != null) runCatching { eventStore.findCall(replayId).record.caller }.getOrNull()
            ?.let { return it }
        // Passes the current deployables and owner map, so the resolved caller depends on the
        // latest deploy and findBoard calls.
        return callerResolver.resolve(CallRequest(getHeader, deployables.get(), caller, deployable, tapOwners.get()))
    }

}

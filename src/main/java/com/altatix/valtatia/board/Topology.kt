package com.altatix.valtatia.board

import app.valtatia.SceneFactory
import com.altatix.valtatia.model.Caller
import com.altatix.valtatia.model.Deployable
import com.altatix.valtatia.model.Door
import com.altatix.valtatia.model.NetPeer
import com.altatix.valtatia.model.NetWire
import com.altatix.valtatia.model.TapView
import com.altatix.valtatia.model.WireBoard
import com.altatix.valtatia.model.WireLink

/**
 * The pieces of the live board; [board] derives the scene from them. [version] advances on each
 * change, and [made] counts the doors and links handed out so their ids stay unique.
 */
data class Topology(
    val version: Long = 0,
    val taps: List<TapView> = emptyList(),
    val callers: List<Caller> = emptyList(),
    val doors: List<Door> = emptyList(),
    val links: List<WireLink> = emptyList(),
    val deployables: List<Deployable> = emptyList(),
    val peers: List<NetPeer> = emptyList(),
    val wires: List<NetWire> = emptyList(),
    val made: Long = 0,
) {
    /**
     * The scene is rebuilt from the current pieces on every call.
     */
    fun board(): WireBoard = WireBoard(version, taps, callers, doors, links, deployables, peers, wires,
        SceneFactory.buildScene(taps, deployables, callers, doors, links, peers, wires))

    /**
     * Carry a fresh read of the network peers and wires. The version advances only if the peers
     * or the wire ids changed; if only the wires' contents changed they are swapped in without a
     * version bump, and an unchanged read returns this topology as-is.
     */
    fun withNet(peers: List<NetPeer>, wires: List<NetWire>): Topology =
        when {
            // The id lists compare in order, so wires that only swap places still count as a
            // change and bump the version.
            peers == this.peers && wires.map { it.id } == this.wires.map { it.id } ->
                if (wires == this.wires) this else copy(wires = wires)
            else -> copy(version = version + 1, peers = peers, wires = wires)
        }

    /** The door at (tap, method, route), or null if none has been opened yet. */
    fun door(tap: String, method: String, route: String): Door? =
        doors.firstOrNull { it.tap == tap && it.method == method && it.route == route }

    /** The link from [caller] into [door], or null if there is none yet. */
    fun link(caller: String, door: String): WireLink? =
        links.firstOrNull { it.caller == caller && it.door == door }

    /**
     * Record one seen call: upsert the [caller], open its door if new, and — only if this
     * caller was never linked to that door before — add a fresh link between them. A call that
     * changes nothing returns the whole topology as-is (===).
     */
    fun seen(tap: String, caller: Caller, method: String, route: String): Topology {
        var t = this
        // Doors and links draw on one counter, so their numbers never collide within a kind and
        // only grow.
        var seq = made
        // An exact caller replaces whatever is held; a non-exact one only replaces a non-exact one.
        val known = t.callers.firstOrNull { it.id == caller.id }
        t = when {
            known == null -> t.copy(callers = t.callers + caller)
            known != caller && (caller.exact || !known.exact) ->
                t.copy(callers = t.callers.map { if (it.id == caller.id) caller else it })
            else -> t
        }
        val door = t.door(tap, method, route) ?: run {
            seq += 1
            Door(id = "door$seq", tap = tap, method = method, route = route)
                .also { t = t.copy(doors = t.doors + it) }
        }
        if (t.link(caller.id, door.id) == null) {
            seq += 1
            t = t.copy(links = t.links + WireLink("link$seq", caller.id, door.id))
        }
        // Identity works here because each step above either keeps t or copies it, so an unchanged
        // call never allocates. Version is taken from this and made from seq, e.g. made=4 with a
        // new door and link gives door5, link6, made=6.
        return if (t === this) this else t.copy(version = version + 1, made = seq)
    }

    /**
     * Take a fresh list of deployables. A caller whose id is a run's ("run:" + its id) picks up
     * that run's name if it changed.
     */
    fun withDeployables(now: List<Deployable>): Topology {
        // List equality is order-sensitive, so a reordered list also bumps the version.
        if (now == deployables) return this
        // Rename the caller a run is already wired from, if its moniker changed.
        val names = now.associate { "run:${it.id}" to it.name }
        val renamed = callers.map { c ->
            val n = names[c.id]
            if (n != null && n != c.name) c.copy(name = n) else c
        }
        return copy(version = version + 1, callers = renamed, deployables = now)
    }

    /**
     * Move every link of the callers guessed on [key] (other than [to]) onto [to], drop those
     * callers, and add [to]. Links that end up duplicated are kept once.
     */
    fun rematched(key: String, to: Caller): Topology {
        // [to] may already carry this guess; leaving it out of the set keeps its own links where
        // they are.
        val stolen = callers.filter { it.guess == key && it.id != to.id }.map { it.id }.toSet()
        if (stolen.isEmpty()) return this
        // The replaced callers and any earlier copy of [to] leave; [to] is added once at the end.
        val kept = callers.filterNot { it.id in stolen || it.id == to.id }
        return copy(
            version = version + 1,
            callers = kept + to,
            links = links
                .map { if (it.caller in stolen) it.copy(caller = to.id) else it }
                .distinctBy { it.caller to it.door },
        )
    }

    /**
     * The version bumps even when no tap has this id.
     */
    fun withTapName(id: String, name: String): Topology = copy(
        version = version + 1,
        taps = taps.map { if (it.id == id) it.copy(name = name) else it },
    )

    fun withTap(tap: TapView): Topology = copy(version = version + 1, taps = taps + tap)

    fun withoutTap(id: String): Topology {
        val newDoors = doors.filterNot { it.tap == id }
        val gone = doors.filter { it.tap == id }.map { it.id }.toSet()
        val newLinks = links.filterNot { it.door in gone }
        // Callers left with no link anywhere are dropped, whichever tap they were seen on.
        val newCallers = callers.filter { c -> newLinks.any { it.caller == c.id } }
        return copy(
            version = version + 1,
            taps = taps.filterNot { it.id == id },
            doors = newDoors,
            links = newLinks,
            callers = newCallers,
        )
    }

    /**
     * Taps, deployables, network and made are kept, so ids handed out after clearing never repeat
     * earlier ones.
     */
    fun cleared(): Topology = copy(
        version = version + 1,
        callers = emptyList(), doors = emptyList(), links = emptyList(),
    )
}

/*
 * Checks the board's rules against Topology, TapPlanner and SceneFactory, using small hand-built
 * fixtures. The tests treat Topology as an immutable value: seen, rematched, withNet, withTap,
 * withoutTap, withDeployables and cleared each return a board, and assertSame checks that a change
 * that does nothing returns the very same instance. Doors and links draw their ids from one
 * counter, so expected ids such as door1, link2 and door3 depend on the order of calls in each
 * test. The scene tests pass taps, deployables, callers, doors, links, peers and wires to
 * buildScene in that order, then compare cells, links, tags, zones and the summary.
 */
package app.valtatia

import com.altatix.valtatia.board.Topology
import com.altatix.valtatia.model.Caller
import com.altatix.valtatia.model.Deployable
import com.altatix.valtatia.model.Door
import com.altatix.valtatia.model.NetPeer
import com.altatix.valtatia.model.NetWire
import com.altatix.valtatia.model.Role
import com.altatix.valtatia.model.TapView
import com.altatix.valtatia.model.WireLink
import com.altatix.scene.layout.GridCell
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertSame

/** The board's rules: how the topology changes, how taps are planned, and how the scene is laid out. */
class BoardTest {

    /**
     * Every caller has the same kind and platform, and its name equals its id; only exact and
     * guess vary, because those two decide replacement and rematching.
     */
    private fun caller(id: String, exact: Boolean = false, guess: String? = null) =
        Caller(id, id, "web", "Chrome", exact, "why", guess)

    /**
     * The tap's own URL is built from port; deployable, auto, front and target are the fields the
     * planner test varies.
     */
    private fun tap(id: String, deployable: String? = null, auto: Boolean = false, port: Int = 1, front: Boolean = false, target: String = "http://localhost:8080") =
        TapView(id, id, target, port, "http://localhost:$port", null, 0, deployable, auto, front)

    @Test
    fun `seen opens a door and a link once, and an exact caller wins over a guess`() {
        // This caller is inexact, and its id has the shape of a guessed group id.
        val guess = caller("g:web:Chrome")
        val once = Topology().seen("t1", guess, "GET", "/a")
        // The first door takes door1 and its link takes link2, so one counter numbers both.
        assertEquals(listOf(Door("door1", "t1", "GET", "/a")), once.doors)
        assertEquals(listOf(WireLink("link2", "g:web:Chrome", "door1")), once.links)
        // version counts changes (1), while made matches the last id number handed out (2).
        assertEquals(1L to 2L, once.version to once.made)
        // Seeing the same tap, caller, method and path again changes nothing.
        assertSame(once, once.seen("t1", guess, "GET", "/a"))
        // A new method on the same path opens a second door, and the shared counter gives it
        // door3.
        assertEquals(listOf("door3"), once.seen("t1", guess, "POST", "/a").doors.drop(1).map { it.id })
        val exact = guess.copy(exact = true, why = "said so")
        // An exact caller replaces the inexact one that has the same id.
        val replaced = once.seen("t1", exact, "GET", "/a")
        assertEquals(listOf(exact), replaced.callers)
        // The reverse does not happen: a later inexact caller with that id leaves the board as it
        // was.
        assertSame(replaced, replaced.seen("t1", guess, "GET", "/a"))
    }

    @Test
    fun `rematched moves a guessed group's links onto one caller, once each`() {
        // This exact caller carries the group it absorbs as its own guess.
        val to = caller("run:shop", exact = true, guess = "g:web:Chrome")
        val board = Topology()
            .seen("t1", caller("a", guess = "g:web:Chrome"), "GET", "/")
            .seen("t1", caller("b", guess = "g:web:Chrome"), "GET", "/")
            .seen("t1", caller("c", guess = "g:tool:curl"), "GET", "/")
        // a and b belong to the g:web:Chrome group; c does not.
        val moved = board.rematched("g:web:Chrome", to)
        // a and b are removed, and the new caller is appended after c.
        assertEquals(listOf("c", "run:shop"), moved.callers.map { it.id })
        // The links from a and b collapse into one link from run:shop, which keeps the first
        // link's place.
        assertEquals(listOf("run:shop", "c"), moved.links.map { it.caller })
        // A second rematch finds no members left, so the board comes back unchanged.
        assertSame(moved, moved.rematched("g:web:Chrome", to))
    }

    @Test
    fun `withNet bumps the version only when peers or wire ids change`() {
        val peers = listOf(NetPeer("p", "p", Role.WEB))
        val wires = listOf(NetWire("w1", "p", "q", 1), NetWire("w2", "q", "p", 1))
        val net = Topology().withNet(peers, wires)
        // The same peers and wires give the same instance.
        assertSame(net, net.withNet(peers, wires))
        // A change in connection counts alone keeps the version, but the new count is still
        // stored.
        val busier = net.withNet(peers, wires.map { it.copy(connections = 2) })
        assertEquals(net.version to 2, busier.version to busier.wires[0].connections)
        // The same wire ids in reversed order still bump the version by one, so the comparison
        // depends on order.
        assertEquals(net.version + 1, net.withNet(peers, wires.reversed()).version)
    }

    @Test
    fun `withoutTap drops its doors, their links and the callers left with none`() {
        // a is seen through both taps; b is seen only through t1.
        val board = Topology().withTap(tap("t1")).withTap(tap("t2"))
            .seen("t1", caller("a"), "GET", "/")
            .seen("t2", caller("a"), "GET", "/")
            .seen("t1", caller("b"), "GET", "/")
        val left = board.withoutTap("t1")
        assertEquals(listOf("t2"), left.taps.map { it.id })
        // Only t2's door is left.
        assertEquals(listOf("t2"), left.doors.map { it.tap })
        // b had doors only on t1, so it goes; a keeps its door on t2.
        assertEquals(listOf("a"), left.callers.map { it.id })
    }

    @Test
    fun `cleared keeps taps and deployables, and ids never repeat`() {
        val board = Topology().withTap(tap("t1")).withDeployables(listOf(Deployable("api", null, "api")))
            .seen("t1", caller("a"), "GET", "/")
        val cleared = board.cleared()
        // Taps and deployables survive the clear; callers and doors do not.
        assertEquals(listOf(1, 1, 0, 0), listOf(cleared.taps.size, cleared.deployables.size, cleared.callers.size, cleared.doors.size))
        // The counter survives the clear: door1 and link2 were used, so the next door is door3.
        assertEquals("door3", cleared.seen("t1", caller("a"), "GET", "/").doors.single().id)
    }

    @Test
    fun `withDeployables renames a run's caller and ignores an unchanged list`() {
        val shop = Deployable("shop", null, "web")
        val board = Topology().withDeployables(listOf(shop)).seen("t1", caller("run:shop"), "GET", "/")
        // An equal list returns the same instance.
        assertSame(board, board.withDeployables(listOf(shop)))
        // The caller with id run:shop takes the deployable's new name.
        assertEquals("store", board.withDeployables(listOf(shop.copy(name = "store"))).callers.single().name)
    }

    @Test
    fun `the planner closes stale automatic taps, renames kept ones and opens missing fronts`() {
        // orders has a fixed door port of 9000, and its address ends in a slash.
        val orders = Deployable("orders", "http://localhost:8080/", "api", door = 9000)
        // users belongs to run r2, which the plan is told is closing.
        val users = Deployable("users", "http://localhost:8081", "api", run = "r2")
        val billing = Deployable("billing", "http://localhost:8082", "api")
        val wanted = listOf(orders.copy(name = "orders-v2"), users, billing, Deployable("web", "http://localhost:3000", "web"))
        // t1 is the automatic front for orders on 9000, t2 points at a deployable no longer
        // wanted, t3 is an automatic tap for billing with a different target, and t4 is a manual
        // tap for billing.
        val taps = listOf(
            tap("t1", "orders", auto = true, port = 9000, front = true),
            tap("t2", "gone", auto = true),
            tap("t3", "billing", auto = true, target = "http://localhost:9999"),
            tap("t4", "billing"),
        )
        val plan = TapPlanner.planTaps(wanted, taps, closingRunIds = setOf("r2"))
        // t2's deployable is gone and t3's target no longer matches billing; t4 is not automatic,
        // so it stays.
        assertEquals(listOf("t2", "t3"), plan.close)
        // t1 still matches orders despite the trailing slash, so it is renamed instead of
        // reopened.
        assertEquals(mapOf("t1" to "orders-v2"), plan.rename)
        // No tap opens: billing has t4, users' run is closing, and the web deployable gets none.
        assertEquals(emptyList(), plan.open)
        // Moving orders' door to 9001 leaves t1 on the wrong port, so t1 is closed and a new front
        // for orders is planned.
        val moved = TapPlanner.planTaps(listOf(orders.copy(door = 9001)), taps.take(1), emptySet())
        assertEquals(listOf("t1") to listOf("orders"), moved.close to moved.open.map { it.id })
    }

    @Test
    fun `an empty board draws nothing`() {
        // A door with no taps, deployables or callers still yields no blocks.
        val scene = SceneFactory.buildScene(emptyList(), emptyList(), emptyList(), listOf(Door("d", "t", "GET", "/")), emptyList(), emptyList(), emptyList())
        assertEquals("Nothing runs yet." to 0, scene.summary to scene.blocks.size)
    }

    @Test
    fun `the scene centres APIs over their endpoints and callers in a row, with a summary`() {
        val deployables = listOf(
            Deployable("orders", "http://localhost:8080", "api"),
            Deployable("users", "http://localhost:8081", "api"),
            Deployable("shop", "http://localhost:3000", "web"),
            Deployable("pg", null, "database"),
            Deployable("blob", null, "storage"),
        )
        val taps = listOf(tap("t1", "orders", auto = true))
        val doors = listOf(Door("d1", "t1", "GET", "/a"), Door("d2", "t1", "POST", "/b"))
        val guess = caller("g:web:Chrome")
        // The guessed caller links to d1; no peers or wires are given.
        val scene = SceneFactory.buildScene(taps, deployables, listOf(guess), doors, listOf(WireLink("l1", guess.id, "d1")), emptyList(), emptyList())
        val cells = scene.blocks.associate { it.block.id to it.cell }
        // The first value groups blocks by kind: callers 0, endpoints 10, APIs 17, database and
        // storage 24. orders' second value, -3, is the midpoint of its endpoints' -5 and -1.
        assertEquals(
            mapOf(
                "run:orders" to GridCell(17, -3), "d1" to GridCell(10, -5), "d2" to GridCell(10, -1), "run:users" to GridCell(17, 6),
                "run:shop" to GridCell(0, -3), "g:web:Chrome" to GridCell(0, 3), "run:pg" to GridCell(24, -3), "run:blob" to GridCell(24, 3),
            ),
            cells,
        )
        // shop and the guessed caller count as 2 callers, and storage is counted as a store.
        assertEquals("2 callers, 2 endpoints, 2 APIs, 1 database, 1 store", scene.summary)
        val guessTag = scene.steps.single().tags.single { it.block == guess.id }
        // A guessed caller's tag reads kind · platform (guess) in a muted tone.
        assertEquals("web · Chrome (guess)" to "muted", guessTag.text to guessTag.tone)
        // Only the tapped API gets a zone.
        assertEquals(listOf("zone:run:orders"), scene.zones.map { it.id })
        // A tap on a peer with the API role folds into the peer's own block.
        val peer = SceneFactory.buildScene(listOf(tap("t2", "peer!api")), emptyList(), emptyList(), listOf(Door("d3", "t2", "GET", "/p")), emptyList(), listOf(NetPeer("api", "api", Role.API)), emptyList())
        // The block takes the peer's id, and no run block is drawn for it.
        assertEquals(listOf("api", "d3"), peer.blocks.map { it.block.id })
    }

    @Test
    fun `the scene draws seen calls and net wires, and guesses only links nobody drew`() {
        val deployables = listOf(Deployable("orders", "http://localhost:8080", "api"), Deployable("shop", null, "web"), Deployable("pg", null, "database"))
        val taps = listOf(tap("t1", "orders", auto = true))
        val doors = listOf(Door("d1", "t1", "GET", "/a"))
        // w1 runs shop to orders, w2 orders to pg, w3 loops on pg, and w4 ends at an unknown
        // block.
        val wires = listOf(
            NetWire("w1", "run:shop", "run:orders", 1),
            NetWire("w2", "run:orders", "run:pg", 1),
            NetWire("w3", "run:pg", "run:pg", 1),
            NetWire("w4", "run:pg", "nowhere", 1),
        )
        val scene = SceneFactory.buildScene(taps, deployables, listOf(caller("run:shop")), doors, listOf(WireLink("l1", "run:shop", "d1")), emptyList(), wires)
        val links = scene.links.map { listOf(it.id, it.from, it.to, it.likely, it.tone) }
        // w1 is dropped because the seen call already covers shop to orders, and w3 and w4 are
        // dropped too. w2 stays as an orange wire, followed by the seen link and a link from the
        // door into its API.
        assertEquals(
            listOf(
                listOf("w2", "run:orders", "run:pg", false, "orange"),
                listOf("l1", "run:shop", "d1", false, null),
                listOf("into:d1", "d1", "run:orders", false, null),
            ),
            links,
        )
        val unseen = SceneFactory.buildScene(taps, deployables, emptyList(), emptyList(), emptyList(), emptyList(), emptyList())
        // With no calls and no wires, the two links between shop, orders and pg are drawn as
        // likely links instead.
        assertEquals(listOf("likely:run:shop>run:orders", "likely:run:orders>run:pg"), unseen.links.map { it.id })
    }
}

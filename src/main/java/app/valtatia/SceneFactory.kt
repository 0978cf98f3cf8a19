package app.valtatia

import com.altatix.valtatia.model.BlockLook
import com.altatix.valtatia.model.Caller
import com.altatix.valtatia.model.Deployable
import com.altatix.valtatia.model.Door
import com.altatix.valtatia.model.NetPeer
import com.altatix.valtatia.model.NetWire
import com.altatix.valtatia.model.Place
import com.altatix.valtatia.model.Role
import com.altatix.valtatia.model.TapView
import com.altatix.valtatia.model.WireLink
import com.altatix.scene.layout.GridCell
import com.altatix.scene.model.BlockShape
import com.altatix.scene.model.Scene
import com.altatix.scene.script.SceneScript
import com.altatix.scene.script.ScriptBlock
import com.altatix.scene.script.ScriptLink
import com.altatix.scene.script.ScriptStep
import com.altatix.scene.script.ScriptTag
import com.altatix.scene.script.ScriptZone
import java.net.URI
import com.altatix.scene.look.BlockLook as SceneBlockLook

/**
 * Builds the canvas [Scene] from everything Live wire knows: the taps, the
 * classified services, the gateway endpoints, and the wires between them.
 *
 * The blocks, links, tags and zones are collected into a [SceneScript], which
 * [SceneRenderer] turns into the finished [Scene].
 */
object SceneFactory {

    /** Grid columns between neighbouring caller and support blocks. */
    private const val GRID = 6

    /** The grid row each strip occupies. */
    private const val ROW_APIS = 17
    /**
     * Rows in increasing order are callers at 0, endpoints at 10, APIs at 17 and support services
     * at 24.
     */
    private const val ROW_FRONTS = 0
    private const val ROW_ENDPOINTS = 10
    private const val ROW_STRIP = 24

    /** Grid columns between gateway endpoints inside an API strip. */
    private const val ENDPOINT_GRID = 4

    /** Grid columns left free between two API strips. */
    private const val LANE_GAP = 3

    /**
     * The node a tap draws its activity onto, as the key the scene blocks use.
     * A tap on an API is folded into that service itself. A tap on anything
     * else is a block of its own.
     */
    fun nodeKey(tap: TapView, deployables: List<Deployable>): String {
        val deployable = tap.deployable
        // Only a deployable with the API role absorbs the tap, under that deployable's block key. A
        // tap with no deployable, or one on another role, stays its own block.
        return if (
            deployable != null &&
            deployables.any { it.id == deployable && it.role == Role.API }
        ) deployableKey(deployables.first { it.id == deployable }) else "tap:${tap.id}"
    }

    /** The block key of a deployable; a peer keeps its own id without the "peer!" prefix. */
    private fun deployableKey(deployable: Deployable): String =
        if (deployable.id.startsWith("peer!")) deployable.id.removePrefix("peer!")
        else "run:${deployable.id}"

    fun buildScene(
        taps: List<TapView>,
        deployables: List<Deployable>,
        callers: List<Caller>,
        doors: List<Door>,
        wireLinks: List<WireLink>,
        netPeers: List<NetPeer>,
        netWires: List<NetWire>,
    ): Scene {
        // Peers reported by the network become deployables of their own, with
        // a "peer!" prefix on their id so they keep their device id as key.
        val wired = deployables + netPeers.map { peer ->
            Deployable(
                peer.name,
                null,
                if (peer.role == Role.WEB) "web" else "other",
                "peer!${peer.id}",
                peer.role,
                peer.ports,
                product = peer.product,
            )
        }
        val byKey = wired.associateBy { deployableKey(it) }

        // Every tap resolves to one node, a service or its own block.
        val keyOf = taps.associate { it.id to nodeKey(it, wired) }
        val tapsOf = taps.groupBy { keyOf.getValue(it.id) }

        val apis = wired.filter { it.role.place == Place.APIS }
        val lanes = apis.map { api ->
            val laneTaps = tapsOf[deployableKey(api)].orEmpty()
            // The lane id is the API's block key, which is the same key nodeKey gives the taps
            // folded into it.
            Lane(deployableKey(api), api.name, subtitleFor(api, laneTaps), detailFor(api, laneTaps), laneTaps)
        } + taps.filter { keyOf.getValue(it.id) !in byKey }.map { tap ->
            Lane(keyOf.getValue(tap.id), tap.name, "${tap.target}, tapped at ${tap.url}", "API :${tap.target.portOf()}", listOf(tap))
        }

        val frontDeployables = wired.filter { it.role.place == Place.CALLERS }
        val supportDeployables = wired
            .filter { it.role.place == Place.BEHIND }
            .sortedBy { it.role.ordinal }
        // A caller with nothing deployed behind it still gets drawn.
        val unclassified = callers.filter { caller -> caller.id !in byKey }

        // When nothing is drawable, endpoints and wires are ignored as well.
        if (
            lanes.isEmpty() && frontDeployables.isEmpty() &&
            supportDeployables.isEmpty() && unclassified.isEmpty()
        ) {
            return Scene("Live wire", "Nothing runs yet.", emptyList(), emptyList(), emptyList())
        }

        // Place every block on the grid together with its look and its tags.
        val blocks = mutableListOf<ScriptBlock>()
        // A LinkedHashMap keeps placement order.
        val looks = linkedMapOf<String, SceneBlockLook>()
        val grid = hashMapOf<String, GridCell>()
        val tags = mutableListOf<ScriptTag>()
        val zones = mutableListOf<ScriptZone>()

        fun place(
            block: ScriptBlock,
            look: BlockLook,
            row: Int,
            column: Int,
            gridSpan: Int,
            blockTags: List<ScriptTag> = emptyList(),
        ) {
            blocks += block
            // Looks and cells are keyed by block id, so placing the same id again replaces its
            // look and cell.
            looks[block.id] = SceneBlockLook(look.shape, look.tone, look.glyph, gridSpan)
            grid[block.id] = GridCell(row, column)
            tags += blockTags
        }

        // APIs in one row, each centred above its gateway endpoints. A service
        // with no gateway endpoints still owns a slot.
        var cursor = 0
        val lanePlan = lanes.map { lane ->
            val start = cursor
            val tapIds = lane.taps.map(TapView::id).toSet()
            // An endpoint belongs to this lane when its tap is one of the lane's taps.
            val laneDoors = doors.filter { it.tap in tapIds }.map { endpoint ->
                val column = cursor
                cursor += ENDPOINT_GRID
                endpoint to column
            }
            // A lane with no endpoints still advances one endpoint width, so its API block does
            // not share a column with the next lane.
            if (laneDoors.isEmpty()) cursor += ENDPOINT_GRID
            cursor += LANE_GAP
            Triple(lane, laneDoors, start)
        }
        // The cursor ends one ENDPOINT_GRID and one LANE_GAP past the last used column, so taking
        // both off and halving centres the whole row on column 0. For example, a lane with two
        // endpoints (columns 0 and 4) followed by a lane with none ends at 18, and the shift is
        // (18 - 4 - 3) / 2 = 5.
        val laneShift = if (lanePlan.isEmpty()) 0 else (cursor - ENDPOINT_GRID - LANE_GAP) / 2
        val api = Role.API.look
        for ((lane, laneDoors, start) in lanePlan) {
            val positions = laneDoors.map { it.second - laneShift }
            // A lane with endpoints sits over the midpoint of its first and last endpoint;
            // endpoints at 0 and 4 put the API at 2 before the shift. A lane without endpoints
            // uses its own start column.
            val centre = if (positions.isEmpty()) start - laneShift
            else (positions.min() + positions.max()) / 2
            place(
                ScriptBlock(lane.id, lane.name, Role.API.id, lane.subtitle),
                api,
                ROW_APIS,
                centre,
                3,
                listOf(ScriptTag(lane.id, lane.detail, api.tone, api.glyph)),
            )
            for ((index, pair) in laneDoors.withIndex()) {
                val endpoint = pair.first
                place(
                    ScriptBlock(endpoint.id, endpoint.method, "endpoint", "${endpoint.method} ${endpoint.route}"),
                    BlockLook(BlockShape.SLAB, "gateway", CallerStyles.methodColor(endpoint.method)),
                    ROW_ENDPOINTS,
                    positions[index],
                    1,
                )
            }
            // A zone is drawn only around an API that has endpoints.
            if (laneDoors.isNotEmpty()) {
                zones += ScriptZone(
                    "zone:${lane.id}",
                    lane.name,
                    listOf(lane.id) + laneDoors.map { it.first.id },
                    api.tone,
                )
            }
        }

        // Callers in one row, centred: classified apps first, then bare callers.
        val callerShift = (frontDeployables.size + unclassified.size - 1) * GRID / 2
        for ((index, deployable) in frontDeployables.withIndex()) {
            // The caller details are taken from the caller whose id equals this block's key, if
            // there is one.
            val caller = callers.firstOrNull { it.id == deployableKey(deployable) }
            val style = CallerStyles.styleFor(deployable, caller)
            place(
                ScriptBlock(
                    deployableKey(deployable), deployable.name,
                    deployable.role.id,
                    listOf(subtitleFor(deployable, emptyList()), caller?.why).filterNotNull().joinToString(" · "),
                    logo = CallerStyles.logoFor(deployable, caller),
                ),
                style,
                ROW_FRONTS,
                index * GRID - callerShift,
                span(style.shape),
                listOf(ScriptTag(deployableKey(deployable), detailFor(deployable, emptyList(), caller), style.tone, style.glyph)),
            )
        }
        for ((index, caller) in unclassified.withIndex()) {
            val style = CallerStyles.styleForKind(caller)
            place(
                ScriptBlock(
                    caller.id, caller.name,
                    caller.kind,
                    caller.why,
                    logo = CallerStyles.logoForCaller(caller),
                ),
                style,
                ROW_FRONTS,
                (frontDeployables.size + index) * GRID - callerShift,
                span(style.shape),
                listOf(
                    ScriptTag(
                        caller.id,
                        listOfNotNull(caller.kind, caller.platform?.takeIf { it != caller.name }).joinToString(" · ").let {
                            // A caller that is not exact is marked "(guess)" here and drawn in the
                            // muted tone.
                            if (caller.exact) it else "$it (guess)"
                        },
                        if (caller.exact) style.tone else "muted",
                        style.glyph,
                    ),
                ),
            )
        }

        // Services behind the APIs in one row, centred.
        val supportShift = (supportDeployables.size - 1) * GRID / 2
        for ((index, deployable) in supportDeployables.withIndex()) {
            val style = CallerStyles.styleFor(deployable)
            place(
                ScriptBlock(deployableKey(deployable), deployable.name, deployable.role.id, subtitleFor(deployable, emptyList()), logo = CallerStyles.logoFor(deployable)),
                style,
                ROW_STRIP,
                index * GRID - supportShift,
                span(style.shape),
                listOf(ScriptTag(deployableKey(deployable), detailFor(deployable, emptyList()), style.tone, style.glyph)),
            )
        }

        val blockTone = looks.mapValues { it.value.tone }
        val doorsById = doors.associateBy { it.id }
        val tapsById = taps.associateBy { it.id }
        val placed = blockTone.keys

        // Observed calls into a gateway endpoint, drawn only when both ends are blocks.
        val observedLinks = wireLinks.mapNotNull { link ->
            doorsById[link.door]
                ?.takeIf { link.caller in placed && link.door in placed }
                ?.let { door -> ScriptLink(link.caller, link.door, door.route, link.id) }
        }
        // Each gateway endpoint leads into the node its tap belongs to.
        val lanedWires = doors.mapNotNull { door ->
            tapsById[door.tap]?.let { tap -> ScriptLink(door.id, keyOf.getValue(tap.id), "", "into:${door.id}") }
        }
        val following = observedLinks + lanedWires

        // The caller-to-node pairs already covered by an observed call through an endpoint.
        val portWired = following
            .filterNot { it.key().startsWith("into:") }
            .mapNotNull { link ->
                doorsById[link.to]?.let { door ->
                    tapsById[door.tap]?.let { tap -> link.from to keyOf.getValue(tap.id) }
                }
            }
            .toSet()

        // Wires a device reported, drawn only between two distinct blocks and
        // only where no observed call already covers the same pair.
        val netWireLinks = netWires
            .filter {
                // Self-loops and wires to ids that are not on the grid are skipped.
                it.from in placed && it.to in placed && it.from != it.to &&
                    (it.from to it.to) !in portWired
            }
            .map { ScriptLink(it.from, it.to, "", it.id, tone = blockTone[it.to]) }
        // These pairs are directional; a guessed link is dropped only when the same from-to pair
        // is already drawn.
        val drawn = netWireLinks.map { it.from to it.to }.toSet() + portWired

        // Likely links nobody observed: every caller to every API, and every
        // API or worker to every store, unless a real link already joins them.
        val apiKeys = lanes.map { it.id }
        val storeKeys = supportDeployables.filter { it.role.store }.map(::deployableKey)
        val workerKeys = supportDeployables.filter { it.role == Role.WORKER }.map(::deployableKey)
        val guessed = (
            frontDeployables.map(::deployableKey).flatMap { from -> apiKeys.map { from to it } } +
                (apiKeys + workerKeys).flatMap { from -> storeKeys.map { from to it } }
            )
            .filterNot { it in drawn }
            .map { (from, to) -> ScriptLink(from, to, "", "likely:$from>$to", true) }

        val ids = blocks.map { it.id }
        val script = SceneScript(
            "Live wire",
            buildList {
                // count(1, "API") gives "1 API", and count(2, "API") gives "2 APIs".
                fun count(n: Int, word: String) = "$n $word${if (n == 1) "" else "s"}"
                add(count(frontDeployables.size + unclassified.size, "caller"))
                add(count(doors.size, "endpoint"))
                add(count(lanes.size, "API"))
                // This adds one count for each role placed behind the APIs, except OTHER, in enum
                // order. Zero counts are filtered out below.
                Role.entries.filter { it.place == Place.BEHIND && it != Role.OTHER }
                    .forEach { role -> add(count(supportDeployables.count { it.role == role }, role.storeWord())) }
            }.filterNot { it.startsWith("0 ") }.joinToString(", "),
            blocks,
            guessed + netWireLinks + following,
            listOf(ScriptStep(title = "Live", member = ids, focus = ids, tags = tags, camera = "Live")),
            zones = zones,
        )

        return SceneRenderer(LookMap(looks), GridMap(grid)).render(script)
    }

    /**
     * The STORAGE label is replaced so that the count reads "store" or "stores".
     */
    private fun Role.storeWord(): String = if (this == Role.STORAGE) "store" else label

    /**
     * A box takes two grid columns; every other shape takes one.
     */
    private fun span(shape: BlockShape): Int = if (shape == BlockShape.BOX) 2 else 1

    private fun subtitleFor(deployable: Deployable, taps: List<TapView>): String =
        buildList {
            deployable.appUrl?.let(::add)
            if (deployable.ports.isNotEmpty()) add("listens on " + deployable.ports.joinToString(", ") { ":$it" })
            for (tap in taps) {
                add(if (tap.front) "Live wire answers on :${tap.port} in its place" else "tapped at ${tap.url}")
            }
            deployable.note?.let(::add)
        }.joinToString(" · ").ifEmpty { deployable.name }

    /** What kind of thing this is, with what it answers on where that is known. */
    private fun detailFor(
        deployable: Deployable,
        taps: List<TapView>,
        caller: Caller? = null,
    ): String = when (deployable.role) {
        Role.API -> {
            val answers = taps.firstOrNull { it.front }
            if (answers != null) "API :${answers.port}"
            else deployable.appUrl?.let { "API :${it.portOf()}" } ?: "API"
        }
        Role.WEB -> listOfNotNull(
            "web",
            caller?.platform,
            deployable.appUrl?.let { ":${it.portOf()}" },
        ).joinToString(" · ")
        Role.MOBILE -> listOfNotNull(
            "mobile",
            caller?.platform ?: when (deployable.platform) {
                "ios" -> "iOS"
                "android" -> "Android"
                else -> null
            },
        ).joinToString(" · ")
        // Only the first port is shown.
        Role.OTHER -> deployable.ports.firstOrNull()?.let { "runs · :$it" } ?: "runs"
        else -> listOfNotNull(deployable.role.label, deployable.product).joinToString(" · ")
    }

    /** The port a deployed URL listens on, falling back to the scheme's default, or 0 if it cannot be parsed. */
    private fun String.portOf(): Int =
        runCatching {
            val uri = URI(this)
            when {
                uri.port >= 0 -> uri.port
                uri.scheme == "https" -> 443
                else -> 80
            }
        }.getOrDefault(0)

    /** An API block with its texts and the taps folded onto it. */
    private class Lane(
        val id: String,
        val name: String,
        val subtitle: String,
        val detail: String,
        val taps: List<TapView>,
    )
}

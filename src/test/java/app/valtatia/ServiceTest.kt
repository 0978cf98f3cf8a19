/*
 * Runs ValtaTiaService end to end against a loopback HttpServer that echoes each request back as
 * one line of text. Each test opens taps in front of that backend, sends real HTTP/1.1 calls
 * through them, and then checks the service's board snapshot and its paged event feed. Every test
 * instance gets a fresh backend and a default service. Any further service must come from
 * newService so that tearDown closes it. The event helper reads the feed from id 0, so it also
 * finds an event that was emitted before it started listening.
 */
package app.valtatia

import com.altatix.valtatia.ValtaTiaLimits
import com.altatix.valtatia.model.Deployable
import com.altatix.valtatia.model.NetFlow
import com.altatix.valtatia.model.NetPeer
import com.altatix.valtatia.model.NetWire
import com.altatix.valtatia.model.Role
import com.altatix.valtatia.model.TapRequest
import com.altatix.valtatia.model.TapView
import com.altatix.valtatia.model.WireEvent
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import java.net.ConnectException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The service jobs, through a real ValtaTiaService in front of a small backend on loopback. */
class ServiceTest {

    /** Answers every call with what it was sent, and how it was forwarded. */
    private val backend = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        // The context "/" matches every path, so any path the tap forwards reaches this handler.
        createContext("/") { exchange ->
            val sent = exchange.requestBody.readAllBytes().toString(Charsets.UTF_8)
            // A missing forwarding header prints as "null", because getFirst returns null for it.
            // That lets a single string comparison check the method, the path with its query, both
            // headers and the body.
            val answer = with(exchange) {
                "$requestMethod $requestURI proto=${requestHeaders.getFirst("X-Forwarded-Proto")} " +
                    "for=${requestHeaders.getFirst("X-Forwarded-For")} body=$sent"
            }.toByteArray()
            exchange.responseHeaders.add("Content-Type", "text/plain")
            // The exact length is known before sending, so the answer goes out with a fixed
            // Content-Length rather than chunked.
            exchange.sendResponseHeaders(200, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        // The server starts during construction, with the OS choosing the port, so backendUrl
        // below points at a live port before any tap is opened.
        start()
    }
    private val backendUrl = "http://localhost:${backend.address.port}"
    /**
     * HTTP/1.1 is pinned because the client's default HTTP/2 would try an h2c Upgrade over plain
     * http, and test 2 expects the tap to refuse upgrades with 501.
     */
    private val client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build()
    /**
     * This must be declared before service, since property initializers run in order and
     * newService appends to this list.
     */
    private val services = mutableListOf<ValtaTiaService>()
    private val service = newService()

    private fun newService(limits: ValtaTiaLimits = ValtaTiaLimits()) = ValtaTiaService(limits).also { services += it }

    @AfterEach
    fun tearDown() {
        // Services close before the backend stops, so no tap is still forwarding to it.
        services.forEach { it.close() }
        backend.stop(0)
    }

    private fun open(request: TapRequest = TapRequest(backendUrl, "orders"), on: ValtaTiaService = service): TapView =
        runBlocking { on.fetchTapView(request) }

    /**
     * Without a body this sends a GET; with one it sends a text/plain POST. The headers arrive as
     * alternating name and value strings, which is the layout HttpRequest.Builder.headers needs.
     */
    private fun send(url: String, body: String? = null, vararg headers: String): HttpResponse<String> {
        val request = HttpRequest.newBuilder(URI.create(url))
            .method(if (body == null) "GET" else "POST", body?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody())
        if (body != null) request.header("Content-Type", "text/plain")
        if (headers.isNotEmpty()) request.headers(*headers)
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString())
    }

    /** The first kept event of [type] that passes [test], waiting for it to come. */
    private fun event(type: String, on: ValtaTiaService = service, test: (WireEvent) -> Boolean = { true }): WireEvent = runBlocking {
        // The five-second limit makes a missing event fail the test instead of hanging it.
        withTimeout(5_000) {
            // mapNotNull skips pages that hold no match, and first() cancels the stream at the
            // first matching entry.
            on.streamEvents(0).mapNotNull { page -> page.entries.map { it.value() }.firstOrNull { it.type == type && test(it) } }.first()
        }
    }

    /**
     * The test fails if the block throws nothing, and passes through the status code when it
     * throws StatusException.
     */
    private fun status(block: suspend () -> Unit): Int =
        assertFailsWith<StatusException> { runBlocking { block() } }.statusCode

    /**
     * Binds port 0 to learn a port the OS considers free, then releases it so a tap or a dead
     * backend address can use it.
     */
    private fun freePort(): Int = ServerSocket(0).use { it.localPort }

    @Test
    fun `1 opens a tap in front of a backend`() {
        val tap = open()
        assertEquals("orders", tap.name)
        assertEquals("http://localhost:${tap.port}", tap.url)
        assertEquals(listOf(tap), service.currentBoard().taps)
        assertTrue(send(tap.url + "/ping").body().startsWith("GET /ping"))
    }

    @Test
    fun `1 refuses a bad address, a bad port, itself, a port in use and too many taps`() {
        // The expected refusals are a non-http scheme, a port above 65535, a tap aimed at its own
        // port, the backend's port already in use, and a second tap past maxTaps = 1.
        assertEquals(400, status { service.fetchTapView(TapRequest("ftp://nowhere")) })
        assertEquals(400, status { service.fetchTapView(TapRequest(backendUrl, port = 70_000)) })
        val port = freePort()
        assertEquals(400, status { service.fetchTapView(TapRequest("http://localhost:$port", port = port)) })
        assertEquals(409, status { service.fetchTapView(TapRequest(backendUrl, port = backend.address.port)) })
        val one = newService(ValtaTiaLimits(maxTaps = 1))
        open(on = one)
        assertEquals(409, status { one.fetchTapView(TapRequest(backendUrl)) })
    }

    @Test
    fun `2 forwards a call, streams the answer back and records it on the board`() {
        val tap = open()
        val answer = send(tap.url + "/items/42?full=1", "hello")
        assertEquals(200, answer.statusCode())
        // The path and query must arrive unchanged, with X-Forwarded-Proto http and
        // X-Forwarded-For the loopback caller.
        assertEquals("POST /items/42?full=1 proto=http for=127.0.0.1 body=hello", answer.body())
        assertEquals("/items/42", event(WireEvent.STARTED).call!!.path)
        val ended = event(WireEvent.ENDED).call!!
        assertEquals(200, ended.status)
        // The value 5 is the byte length of "hello".
        assertEquals(5, ended.requestBytes)
        val board = service.currentBoard()
        // The numeric segment in /items/42 is expected to be grouped into the route /items/{id}.
        assertEquals("POST /items/{id}", board.doors.single().let { "${it.method} ${it.route}" })
        assertEquals(ended.caller, board.callers.single().id)
        assertEquals(ended.link, board.links.single().id)
    }

    @Test
    fun `2 answers 502 for a backend that is down and 501 for an upgrade`() {
        // Nothing listens on a freshly freed port, so the forward fails and no backend status is
        // recorded.
        val tap = open(TapRequest("http://localhost:${freePort()}"))
        val down = send(tap.url + "/x")
        assertEquals(502, down.statusCode())
        assertTrue(down.body().startsWith("Live wire: "))
        val ended = event(WireEvent.ENDED).call!!
        assertNull(ended.status)
        assertTrue(ended.error!!.contains("did not answer"))
        // A raw socket is used because java.net.http forbids setting the Connection and Upgrade
        // headers. Only the status line is read back.
        Socket(InetAddress.getLoopbackAddress(), tap.port).use { socket ->
            socket.getOutputStream().write("GET / HTTP/1.1\r\nHost: x\r\nConnection: Upgrade\r\nUpgrade: websocket\r\n\r\n".toByteArray())
            assertEquals("HTTP/1.1 501 Not Implemented", socket.getInputStream().bufferedReader().readLine())
        }
    }

    @Test
    fun `3 works out who called`() {
        // Deploying shop at localhost:3000 lets the Origin header below be matched to it, even
        // though its host case differs.
        runBlocking { service.deploy(listOf(Deployable("shop", "http://localhost:3000", "web"))) }
        val owned = open(TapRequest(backendUrl, caller = "admin"))
        val plain = open(TapRequest(backendUrl))
        send(owned.url, null, "X-Wire-Caller", "cron")
        send(plain.url, null, "X-Wire-Caller", "cron")
        send(plain.url, null, "Origin", "http://LOCALHOST:3000")
        send(plain.url, null, "User-Agent", "curl/8.5")
        val callers = service.currentBoard().callers.associate { it.id to it.exact }
        // The owned tap's caller "admin" wins over the X-Wire-Caller header. Only the plain tap's
        // header produces "d:cron". The curl user agent yields a guessed group, so its exact flag
        // is false.
        assertEquals(mapOf("d:admin" to true, "d:cron" to true, "run:shop" to true, "g:tool:curl" to false), callers)
    }

    @Test
    fun `4 closes a tap`() {
        val kept = open()
        val closed = open()
        // Closing one tap returns the taps that are still open. A second close of the same id is
        // expected to answer 404.
        assertEquals(listOf(kept), runBlocking { service.listTapViews(closed.id) })
        assertFailsWith<ConnectException> { send(closed.url) }
        assertEquals(404, status { service.listTapViews(closed.id) })
    }

    @Test
    fun `5 deploys automatic taps, renames them and closes them`() {
        val door = freePort()
        // The database has no address, so only orders gets a tap, and it sits on the requested
        // door port.
        runBlocking { service.deploy(listOf(Deployable("orders", backendUrl, "api", door = door), Deployable("db", null, "database"))) }
        val tap = service.currentBoard().taps.single()
        assertEquals(listOf(door, "orders", true), listOf(tap.port, tap.deployable, tap.front))
        assertTrue(send(tap.url).body().startsWith("GET /"))
        // The same id with a new name must rename the existing tap in place, keeping its port and
        // every other field.
        runBlocking { service.deploy(listOf(Deployable("orders-v2", backendUrl, "api", id = "orders", door = door))) }
        assertEquals(listOf(tap.copy(name = "orders-v2")), service.currentBoard().taps)
        runBlocking { service.deploy(emptyList()) }
        assertEquals(emptyList(), service.currentBoard().taps)
    }

    @Test
    fun `6 says who a caller group is`() {
        runBlocking { service.deploy(listOf(Deployable("cli", null, "worker"))) }
        val tap = open()
        send(tap.url, null, "User-Agent", "curl/8.5")
        // Assigning the curl group to cli replaces that caller on the board and in its links.
        val board = service.findBoard("g:tool:curl", "cli")
        assertEquals(listOf("run:cli"), board.callers.map { it.id })
        assertEquals("run:cli", board.links.single().caller)
        send(tap.url + "/again", null, "User-Agent", "curl/8.5")
        // The path filter is needed because the feed, read from id 0, still holds the earlier
        // ENDED events.
        assertEquals("run:cli", event(WireEvent.ENDED) { it.call!!.path == "/again" }.call!!.caller)
        // Passing null removes the assignment, so later calls fall back to the group id.
        service.findBoard("g:tool:curl", null)
        send(tap.url + "/forgot", null, "User-Agent", "curl/8.5")
        assertEquals("g:tool:curl", event(WireEvent.ENDED) { it.call!!.path == "/forgot" }.call!!.caller)
        assertEquals(404, status { service.findBoard("g:tool:curl", "gone") })
    }

    @Test
    fun `7 publishes the network`() {
        val peers = listOf(NetPeer("g:web:Chrome", "Chrome", Role.WEB), NetPeer("pg", "Postgres", Role.DATABASE))
        val wires = listOf(NetWire("w1", "g:web:Chrome", "pg", 1))
        service.publishTopology(peers, wires, listOf(NetFlow("w1", 0, 0, 1), NetFlow("w1", 10, 0, 2)))
        assertEquals(peers, service.currentBoard().peers)
        assertEquals(wires, service.currentBoard().wires)
        // Of the two flows given for w1, only the second is expected in the traffic event.
        assertEquals(listOf(NetFlow("w1", 10, 0, 2)), event(WireEvent.TRAFFIC).traffic)
    }

    @Test
    fun `8 follows the feed in pages and counts who watches`() = runBlocking {
        open()
        val first = withTimeout(5_000) { service.streamEvents(0).first() }.entries
        assertEquals(WireEvent.BOARD, first.first().value().type)
        // The follower starts just after the last id already seen, so every page it receives must
        // hold only newer ids.
        val next = first.last().id() + 1
        // Dispatchers.Default lets the collector run while the runBlocking thread waits on the
        // watcher count.
        val watcher = launch(Dispatchers.Default) {
            service.streamEvents(next).collect { page -> assertTrue(page.entries.all { it.id() >= next }) }
        }
        // observeState is expected to count active followers, so 1 means the watcher is subscribed
        // before reset.
        withTimeout(5_000) { service.observeState().first { it == 1 } }
        service.reset()
        assertEquals(WireEvent.CLEARED, event(WireEvent.CLEARED).type)
        watcher.cancelAndJoin()
        // Cancelling the only follower must bring the count back to 0.
        assertEquals(0, service.observeState().value)
    }

    @Test
    fun `9 reads a recorded call until it is pushed out`() {
        // With room for one record, the call to /b pushes out the record of /a.
        val small = newService(ValtaTiaLimits(recordEntries = 1))
        val tap = open(on = small)
        send(tap.url + "/a", "first")
        val record = event(WireEvent.ENDED, small).call!!.record!!
        val call = runBlocking { small.fetchCallRecord(record) }
        assertEquals("first", call.requestBody.text)
        assertTrue(call.responseBody.text!!.endsWith("body=first"))
        assertEquals(backendUrl + "/a", call.target)
        send(tap.url + "/b", "second")
        // Waiting for the end of /b ensures its record has been stored before the old one is read.
        event(WireEvent.ENDED, small) { it.call!!.path == "/b" }
        assertEquals(410, status { small.fetchCallRecord(record) })
    }

    @Test
    fun `10 replays a call as the same caller`() {
        val tap = open()
        send(tap.url + "/pay", "10", "User-Agent", "curl/8.5")
        val original = event(WireEvent.ENDED).call!!
        assertEquals(200, runBlocking { service.replayCall(original.record!!) }.status)
        val replay = event(WireEvent.ENDED) { it.call!!.replayOf != null }.call!!
        // The replay must point at the original record, keep its caller and path, and store the
        // same request body.
        assertEquals(listOf(original.record, original.caller, "/pay"), listOf(replay.replayOf, replay.caller, replay.path))
        assertEquals("10", runBlocking { service.fetchCallRecord(replay.record!!) }.requestBody.text)
        // Closing the only tap leaves nowhere to replay to, so a 409 is expected.
        runBlocking { service.listTapViews(tap.id) }
        assertEquals(409, status { service.replayCall(original.record!!) })
    }

    @Test
    fun `10 will not replay a call whose body was cut`() {
        // The 16-byte body exceeds keepBody = 4, so the stored copy is cut and replay is refused.
        val small = newService(ValtaTiaLimits(keepBody = 4))
        send(open(on = small).url, "longer than four")
        val ended = event(WireEvent.ENDED, small).call!!
        assertEquals(409, status { small.replayCall(ended.record!!) })
    }

    @Test
    fun `11 clears callers, doors, links and records`() {
        val tap = open()
        send(tap.url)
        val record = event(WireEvent.ENDED).call!!.record!!
        service.reset()
        val board = service.currentBoard()
        // A reset empties callers, doors and links but keeps the open tap.
        assertEquals(listOf(0, 0, 0, 1), listOf(board.callers.size, board.doors.size, board.links.size, board.taps.size))
        assertEquals(WireEvent.CLEARED, event(WireEvent.CLEARED).type)
        assertEquals(410, status { service.fetchCallRecord(record) })
    }

    @Test
    fun `12 draws the board as a scene`() {
        runBlocking { service.deploy(listOf(Deployable("orders", backendUrl, "api"), Deployable("pg", null, "database"))) }
        send(service.currentBoard().taps.single().url + "/users/7", null, "User-Agent", "curl/8.5")
        event(WireEvent.ENDED)
        val scene = service.currentBoard().scene
        assertEquals("1 caller, 1 endpoint, 1 API, 1 database", scene.summary)
        // Block order and the three links together describe the scene: the curl caller reaches the
        // door, the door leads to the orders API, and orders leads to the database.
        assertEquals(listOf("run:orders", "door1", "g:tool:curl", "run:pg"), scene.blocks.map { it.block.id })
        val links = scene.links.map { "${it.from}>${it.to}" }.toSet()
        assertEquals(setOf("run:orders>run:pg", "g:tool:curl>door1", "door1>run:orders"), links)
    }

    @Test
    fun `13 closes every tap and the logs`() {
        val tap = open()
        service.close()
        assertFailsWith<ConnectException> { send(tap.url) }
        // Once closed, the event stream must complete, so toList returns; the timeout keeps a
        // stream that never ends from hanging the test.
        runBlocking { withTimeout(5_000) { service.streamEvents(0).toList() } }
    }
}

/*
 * Checks the rules a single call relies on. CallerChain names the caller of a request,
 * UserAgentParser sorts User-Agent strings, HeaderFilter decides which headers pass, TargetParser
 * reads targets and offset ports, CountingInputStream counts bytes and keeps the first ones, and
 * LogBuffer bounds and streams entries. The resolve helper builds a CallRequest from headers,
 * deployables, an optional tap target, a self name and an owners map, so each assertion changes
 * one input.
 */
package app.valtatia

import com.altatix.eventlog.LogLimits
import com.altatix.valtatia.model.Caller
import com.altatix.valtatia.model.Deployable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Test
import java.util.Collections
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

/** The rules a call rests on: who called, which headers pass, where it goes, what is counted and kept. */
class CallTest {

    private val web = Deployable("shop", "http://localhost:3000", "web")
    /**
     * admin's address ends in a slash, so matching must compare origins and ignore the path.
     */
    private val admin = Deployable("admin", "http://localhost:3001/", "web")
    /**
     * phone has no address, so it can only be matched by role.
     */
    private val ios = Deployable("phone", null, "ios")
    private val chrome = "Mozilla/5.0 (X11) AppleWebKit/537.36 Chrome/120.0 Safari/537.36"

    /**
     * Header lookup is the map's get, so a header that was not given reads as null.
     */
    private fun resolve(
        deployables: List<Deployable>,
        vararg headers: Pair<String, String>,
        tapTarget: String? = null,
        self: String? = null,
        owners: Map<String, String> = emptyMap(),
    ): Caller = CallerChain.default.resolve(CallRequest(headers.toMap()::get, deployables, tapTarget, self, owners))

    @Test
    fun `the caller chain takes the tap owner, then the header, then Origin or Referer, then the owners map`() {
        // A non-blank tap target wins even over a caller header.
        assertEquals("d:ops", resolve(listOf(web), "X-Wire-Caller" to "cron", tapTarget = "ops").id)
        val named = resolve(listOf(web), "X-Wire-Caller" to "  shop ", tapTarget = " ")
        // A blank tap target is skipped, and the trimmed header names shop: the caller is exact,
        // and its guess is g:unknown: because no User-Agent was sent.
        assertEquals(listOf("run:shop", "web", true, "g:unknown:"), listOf(named.id, named.kind, named.exact, named.guess))
        val referred = resolve(listOf(web, admin), "Origin" to "http://localhost:3000", "Referer" to "http://localhost:3001/page", self = "shop")
        assertEquals("run:admin", referred.id)
        assertEquals("run:phone", resolve(listOf(ios), "User-Agent" to "curl/8", owners = mapOf("g:tool:curl" to "phone")).id)
        // An owner that names no deployable is ignored, and the group id stays.
        assertEquals("g:tool:curl", resolve(listOf(ios), "User-Agent" to "curl/8", owners = mapOf("g:tool:curl" to "gone")).id)
    }

    @Test
    fun `a role guess needs exactly one fitting deployable, else the User-Agent answers`() {
        val guessed = resolve(listOf(web, ios), "User-Agent" to chrome)
        // Only shop has the web role, so the browser guess becomes shop, still inexact.
        assertEquals("run:shop" to false, guessed.id to guessed.exact)
        val two = resolve(listOf(web, admin), "User-Agent" to chrome)
        // With two web deployables there is no single fit, so the User-Agent's group id, name and
        // reason stand.
        assertEquals(listOf("g:web:Chrome", "Chrome", "Guessed from its User-Agent: a browser (Chrome)."), listOf(two.id, two.name, two.why))
        val android = Deployable("pixel", null, "android")
        // An iOS agent does not fit an android deployable, so the group id stays.
        assertEquals("g:mobile:iOS", resolve(listOf(android), "User-Agent" to "Shop/1 CFNetwork/1410 Darwin/22.0").id)
        assertEquals("Unknown caller" to "Nothing in the request says who it is.", resolve(emptyList()).let { it.name to it.why })
    }

    @Test
    fun `the User-Agent names the kind of caller`() {
        // This header lookup answers null for every name, so only the User-Agent string decides.
        val header = { _: String -> null }
        val kinds = listOf(
            "Shop/1 CFNetwork/1410 Darwin/22.0",
            "Mozilla/5.0 (iPhone) AppleWebKit Version/17 Mobile Safari/604.1 Darwin/22",
            "Dalvik/2.1.0 (Linux; U; Android 14)",
            "okhttp/4.12 android",
            "Dart/3.2 (dart:io)",
            "Mozilla/5.0 Chrome/120 Safari/537.36 Edg/120",
            "Mozilla/5.0 Firefox/121.0",
            "curl/8.5.0",
            "okhttp/4.12",
            "Java-http-client/21",
            "node",
            "nodejs",
        ).map { UserAgentParser.parse(it, header) }
        // The Android word wins over okhttp, Edg wins over Chrome, and nodejs is not matched as
        // node.
        assertEquals(
            listOf(
                "mobile" to "iOS", "web" to "Safari", "mobile" to "Android", "mobile" to "Android", "mobile" to "Flutter",
                "web" to "Edge", "web" to "Firefox", "tool" to "curl", "service" to "OkHttp", "service" to "Java",
                "service" to "Node.js", "unknown" to null,
            ),
            kinds,
        )
        // A Sec-Fetch-Mode header marks a browser fetch, so the curl agent yields web with no
        // platform.
        assertEquals("web" to null, UserAgentParser.parse("curl/8", mapOf("Sec-Fetch-Mode" to "cors")::get))
    }

    @Test
    fun `headers that belong to one hop or to the tap do not pass`() {
        // Host, the tap's caller header and hop-by-hop headers are kept out, whatever their case.
        assertEquals(
            listOf(false, false, false, true),
            listOf("HOST", "x-wire-caller", "Transfer-Encoding", "Authorization").map(HeaderFilter::allowsRequestHeader),
        )
        // Responses keep Host but drop Content-Length and pseudo-headers such as :status.
        assertEquals(listOf(true, false, false), listOf("Host", "Content-Length", ":status").map(HeaderFilter::allowsResponseHeader))
    }

    @Test
    fun `a target is an http address or a bare port, and its offset port stays in range`() {
        // A bare port, once trimmed, becomes a localhost http address.
        assertEquals("http://localhost:8080", TargetParser.normalizeTarget(" 8080 "))
        assertEquals("https://api.test:8443", TargetParser.normalizeTarget("https://api.test:8443/"))
        // Input with no scheme, no host, port 0 or a non-http scheme fails with 400.
        listOf("localhost:8080", "http://:80", "http://h:0", "file:///x").forEach {
            assertEquals(400, assertFailsWith<StatusException> { TargetParser.normalizeTarget(it) }.statusCode)
        }
        // 8080 plus 10000 gives 18080; 60000 plus 10000 passes 65535, so it gives null, as does an
        // address with no port.
        assertEquals(listOf(18080, null, null), listOf("http://h:8080", "http://h:60000", "http://h").map(TargetParser::portWithOffset))
    }

    @Test
    fun `the counting stream counts every byte and keeps only the first ones`() {
        val stream = CountingInputStream("abcdefghij".byteInputStream(), 4)
        assertEquals('a'.code, stream.read())
        // This reads b to g; only b, c and d are kept, filling the limit of 4.
        assertEquals(6, stream.read(ByteArray(6), 0, 6))
        assertEquals(3, stream.readAllBytes().size)
        assertEquals(-1, stream.read())
        // All 10 bytes are counted, though only 4 were kept.
        assertEquals(10, stream.bytesRead)
        assertContentEquals("abcd".toByteArray(), stream.capturedBytes())
    }

    @Test
    fun `the log keeps its limits, and ids only grow`() {
        // The limits are 300 bytes and 3 entries; each append below declares 64 bytes.
        val log = LogBuffer<String>(LogLimits(300, 3))
        (1..4).forEach { log.append("e$it", 1, maxBytes = 64) }
        // The fourth append passes the 3-entry limit, so e1 is removed from the front.
        assertEquals(listOf(2L, 3L, 4L), log.page(0, 10).entries.map { it.id() })
        assertEquals(listOf("e3"), log.page(3, 1).entries.map { it.value() })
        // 3×64+200 makes 392 bytes, so e2 and then e3 go, leaving 264; big is still last, so its
        // entry is returned.
        assertEquals(5L, log.append("big", 1, maxBytes = 200)?.id())
        assertEquals(listOf("e4", "big"), log.page(0, 10).entries.map { it.value() })
        // 301 bytes alone passes the limit, so the value is refused before an id is used.
        assertNull(log.append("too big", 1, maxBytes = 301))
        log.clear()
        // clear keeps lastId, so the next id is 6.
        assertEquals(6L, log.append("after", 1, maxBytes = 64)?.id())
    }

    @Test
    fun `watching the log gives what is kept, then what comes, until it closes`() = runBlocking {
        val log = LogBuffer<String>(LogLimits(1_000, 10))
        log.append("a", 1, 64)
        log.append("b", 1, 64)
        val seen = Collections.synchronizedList(mutableListOf<String>())
        // Watching from id 2 first emits the kept page, which holds only b.
        val watcher = launch(Dispatchers.Default) { log.watch(2).collect { page -> seen += page.entries.map { it.value() } } }
        // Waiting for that first page before appending makes c arrive as a change of its own.
        withTimeout(5_000) { while (seen.isEmpty()) delay(10) }
        log.append("c", 1, 64)
        withTimeout(5_000) { while (seen.size < 2) delay(10) }
        // close sets closed and bumps changes, so takeWhile ends the flow and the watcher
        // finishes.
        log.close()
        withTimeout(5_000) { watcher.join() }
        assertEquals(listOf("b", "c"), seen)
        // A closed log refuses appends.
        assertNull(log.append("d", 1, 64))
    }
}

/*
 * Checks the helpers that read the machine's state: listing containers and loopback connections,
 * finding open sockets, identifying who dials, moving a launch to another port, and classifying
 * runs. Several tests use real sockets and commands: they open loopback sockets, start a python3
 * http.server child and call lsof, and the container test first writes the file named by
 * DOCKER_STUB_CONTAINERS. Each of these pairs a live check with a missing file or binary, which
 * must give empty results instead of failing. The parser tests feed fixed text to parseContainers,
 * parseConnections and parseLsofOutput to pin down which lines and fields survive.
 */
package app.valtatia

import com.altatix.valtatia.front.Launch
import com.altatix.valtatia.model.Deployable
import com.altatix.valtatia.model.NetPeer
import com.altatix.valtatia.model.Role
import com.altatix.valtatia.net.Connection
import com.altatix.valtatia.net.Container
import com.altatix.valtatia.read.Product
import com.altatix.valtatia.read.RunTraits
import org.junit.jupiter.api.Test
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The helpers the app calls directly, and the parsing and matching rules they rest on. */
class HelpersTest {

    /**
     * The pid of this test's own JVM, which is expected to own the sockets it opens.
     */
    private val selfPid = ProcessHandle.current().pid()

    @Test
    fun `14 lists containers through docker ps`() {
        // The listing reads this file, so it is written first and deleted afterwards.
        val file = File(System.getenv("DOCKER_STUB_CONTAINERS")).apply { parentFile.mkdirs() }
        // Fields are tab-separated: name, image, ports and a last field. An empty last field keeps
        // the name web-1, while a filled one (db) replaces it.
        file.writeText(
            "web-1\tnginx:1\t0.0.0.0:8080-8081->80-81/tcp, :::8080-8081->80-81/tcp\t\n" +
                "shop-db-1\tpostgres:16\t127.0.0.1:5432->5432/tcp\tdb\n",
        )
        try {
            // The 8080-8081->80-81 range maps pair by pair, and the IPv6 duplicate adds nothing.
            assertEquals(
                listOf(Container("web-1", "nginx:1", mapOf(8080 to 80, 8081 to 81)), Container("db", "postgres:16", mapOf(5432 to 5432))),
                ContainerLister.listContainers(),
            )
        } finally {
            file.delete()
        }
        // Once the file is gone, the listing is empty.
        assertEquals(emptyList(), ContainerLister.listContainers())
    }

    @Test
    fun `container ports cap host ranges and skip exposed and udp ports, and short lines are dropped`() {
        // big has a 1001-port range, an exposed-only 9000 and a udp mapping, and bare has no
        // ports; the blank line and the line short are dropped.
        val parsed = ContainerLister.parseContainers("big\timg\t0.0.0.0:1000-2000->1000-2000/tcp, 9000/tcp, 0.0.0.0:53->53/udp\n\nbare\timg\t\nshort\n")
        // The range is capped at 65 ports, and the exposed and udp ports are skipped.
        assertEquals(listOf(65, 0), parsed.map { it.ports.size })
        // The cap keeps the first 65 ports, 1000 through 1064.
        assertEquals(1064 to 1064, parsed[0].ports.entries.last().toPair())
    }

    @Test
    fun `15 lists loopback connections through nettop`() {
        // The client sends 5 bytes and gets 3 back, so the connection has byte counts to report.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            Socket(InetAddress.getLoopbackAddress(), server.localPort).use { client ->
                server.accept().use { accepted ->
                    client.getOutputStream().write("hello".toByteArray())
                    accepted.getInputStream().readNBytes(5)
                    accepted.getOutputStream().write("hi!".toByteArray())
                    client.getInputStream().readNBytes(3)
                    // The client's connection is picked out by its local port.
                    val mine = NettopConnectionSource(Path.of("stubs/nettop")).listConnections()
                        .single { it.local == client.localPort }
                    // The connection is expected to show this JVM's pid, process java, the client
                    // and server ports, then 3 and 5 from the client's side.
                    assertEquals(Connection(selfPid, "java", client.localPort, server.localPort, 3, 5), mine)
                }
            }
        }
        // A missing nettop gives no connections.
        assertEquals(emptyList(), NettopConnectionSource(Path.of("/nowhere/nettop")).listConnections())
    }

    @Test
    fun `nettop lines keep loopback ends only and need a process first`() {
        // The first connection line comes before any process line and is dropped; node.42 sets the
        // process to node and the pid to 42.
        val output = """
            tcp4 127.0.0.1:1<->127.0.0.1:2,1,1
            node.42,,
            tcp4 127.0.0.1:3000<->127.0.0.1:5432,10,20,
            tcp4 192.168.1.2:3000<->127.0.0.1:5432,1,1
            tcp6 ::1.3000<->::ffff:127.0.0.1.80,7,
            tcp4 127.0.0.1:0<->127.0.0.1:80,1,1
            Google Chrome H.4.3.99,,
            tcp4 127.0.0.1:51000<->127.0.0.1:3000,5,6
        """.trimIndent()
        // The 192.168 local end and the port-0 line are dropped. The tcp6 line is read with a dot
        // before each port, and its empty count becomes 0. The last dot splits a process name that
        // contains dots from its pid.
        assertEquals(
            listOf(
                Connection(42, "node", 3000, 5432, 10, 20),
                Connection(42, "node", 3000, 80, 7, 0),
                Connection(99, "Google Chrome H.4.3", 51000, 3000, 5, 6),
            ),
            NettopConnectionSource.parseConnections(output),
        )
    }

    @Test
    fun `16 finds the listening ports of a run's process tree`() {
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            val sockets = LsofSocketSource(Path.of("/usr/bin/lsof")).openSockets(selfPid, "/", 0)
            assertTrue(selfPid in sockets.pids)
            assertTrue(server.localPort in sockets.ports)
        }
    }

    @Test
    fun `lsof falls back to listeners started since the run under its folder`() {
        // A fresh folder, so only the child's listener lives under it.
        val dir = Files.createTempDirectory("run")
        val started = System.currentTimeMillis()
        // Binding to port 0 lets the system pick the port, which the server prints on its first
        // line.
        val child = ProcessBuilder("python3", "-u", "-m", "http.server", "0", "--bind", "127.0.0.1")
            .directory(dir.toFile()).redirectErrorStream(true).start()
        try {
            // The chosen port is read from that line.
            val port = Regex("port (\\d+)").find(child.inputStream.bufferedReader().readLine())!!.groupValues[1].toInt()
            // With no pid, lsof has to find the listener by folder and start time.
            val sockets = LsofSocketSource(Path.of("/usr/bin/lsof")).openSockets(null, dir.toString(), started)
            assertEquals(setOf(child.pid()) to listOf(port), sockets.pids to sockets.ports)
            // A different folder finds no ports.
            assertEquals(emptyList(), LsofSocketSource(Path.of("/usr/bin/lsof")).openSockets(null, "/elsewhere", started).ports)
        } finally {
            child.destroyForcibly()
        }
        // A missing lsof still returns the given pid, but no ports.
        assertEquals(setOf(7L) to emptyList(), LsofSocketSource(Path.of("/nowhere/lsof")).openSockets(7, "/", 0).let { it.pids to it.ports })
    }

    @Test
    fun `lsof output groups names under the pid before them`() {
        // A name before any pid and names under the non-numeric px line are dropped, and the f
        // line is skipped.
        assertEquals(
            mapOf(1L to listOf("*:8080", "[::1]:3000"), 3L to listOf("/app")),
            LsofSocketSource.parseLsofOutput("nstray\np1\nn*:8080\nf4\nn[::1]:3000\npx\nnlost\np3\nn/app\n"),
        )
    }

    @Test
    fun `17 identifies who dials`() {
        // Each connection runs from local port 51000 to 3000 with no bytes; only the process name
        // and pid vary.
        fun dialer(process: String, pid: Long = 1) = Connection(pid, process, 51000, 3000, 0, 0)
        // A browser process name gives the browser group, even with no deployables.
        assertEquals(NetPeer("g:web:Chrome", "Chrome", Role.WEB), PeerDetector.default.identify(dialer("chromium-browser"), emptyList()))
        val pixel = Deployable("pixel", null, "android")
        val phone = Deployable("phone", null, "ios")
        // An emulator process matches the only android deployable.
        assertEquals("run:pixel", PeerDetector.default.identify(dialer("qemu-system-x86_64"), listOf(pixel, phone))?.id)
        // With two android deployables there is no single fit, so the group id is returned.
        assertEquals("g:mobile:Android", PeerDetector.default.identify(dialer("qemu-system-x86_64"), listOf(pixel, pixel.copy(id = "p2")))?.id)
        // A connection owned by this JVM's own pid is not identified.
        assertNull(PeerDetector.default.identify(dialer("java", selfPid), listOf(pixel)))
        // This detector is given a lookup that returns a simulator app bundle path for the
        // process.
        val simulator = PeerDetector.simulatorDetector { "/Users/me/Library/Developer/CoreSimulator/Devices/ABC/data/Shop.app/Shop" }
        assertEquals("run:phone", simulator.identify(dialer("Shop"), listOf(pixel, phone))?.id)
        // With two iOS deployables there is no single fit, so the group keeps the process name.
        assertEquals(NetPeer("g:mobile:iOS", "Shop", Role.MOBILE), simulator.identify(dialer("Shop"), listOf(phone, phone.copy(id = "p2"))))
    }

    @Test
    fun `18 moves a launch to another port`() {
        // 8080 appears on its own, inside other text and as part of other numbers.
        val launch = Launch(
            args = listOf("--port", "8080", "--host=127.0.0.1:8080", "18080", "8080.5"),
            command = "serve 8080",
            env = mapOf("PORT" to " 8080 ", "NAME" to "8080x"),
        )
        val moved = LaunchRewriteChain.Default.applyAll(launch, 8080, 9090)
        // Only whole 8080 tokens and ports after a colon change; 18080 and 8080.5 stay as they
        // are.
        assertEquals(listOf("--port", "9090", "--host=127.0.0.1:9090", "18080", "8080.5"), moved.args)
        assertEquals("serve 9090", moved.command)
        // The trimmed PORT becomes 9090, 8080x stays, and SERVER_PORT is added.
        assertEquals(listOf("9090", "8080x", "9090"), listOf(moved.env["PORT"], moved.env["NAME"], moved.env["SERVER_PORT"]))
        // Besides PORT and NAME, eight more variables are added.
        assertEquals(10, moved.env.size)
    }

    @Test
    fun `19 classifies a run`() {
        assertEquals(Role.MOBILE, RoleClassifier.roleOf("ios"))
        assertEquals(Role.OTHER, RoleClassifier.roleOf("node"))
        val roles = listOf(
            RunTraits("web", "next dev", address = "http://localhost:3000"),
            RunTraits("node", "docker.io/library/Postgres:16", ports = listOf(6379)),
            RunTraits("node", "server", ports = listOf(6379)),
            RunTraits("node", "server", address = "http://localhost:8080"),
            RunTraits("node", "jobs", settled = true),
            RunTraits("node", "jobs"),
        ).map(RoleClassifier::role)
        // A platform named like a role gives that role (WEB). A Postgres image beats port 6379
        // (DATABASE), while the port alone gives CACHE. With only an address the run falls to API,
        // settled gives WORKER, and nothing gives OTHER.
        assertEquals(listOf(Role.WEB, Role.DATABASE, Role.CACHE, Role.API, Role.WORKER, Role.OTHER), roles)
    }

    @Test
    fun `products match words before ports, in declaration order`() {
        assertEquals(Product.S3, Product.detect("localstack s3", emptyList()))
        assertEquals(Product.SQLITE, Product.detect("SQLite3", emptyList()))
        assertNull(Product.detect("pgbouncer", emptyList()))
        // Port 9092 gives KAFKA even though 6379 is present too, following declaration order.
        assertEquals(Product.KAFKA, Product.detect("broker", listOf(1, 9092, 6379)))
        assertEquals(Product.POSTGRES, Product.fromDisplayName("Postgres"))
    }
}

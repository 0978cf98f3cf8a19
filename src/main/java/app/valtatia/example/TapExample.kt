package app.valtatia.example

import app.valtatia.StatusException
import app.valtatia.ValtaTiaService
import com.altatix.valtatia.model.TapRequest
import com.altatix.valtatia.model.WireEvent
import kotlinx.coroutines.runBlocking

/**
 * The embedding app's part, and no more: opens a tap in front of the backend named by the first
 * argument (on the port named by the second, if any), prints its URL, then one line an event
 * until stopped.
 */
fun main(args: Array<String>) = runBlocking {
    val service = ValtaTiaService()
    val tap = try {
        service.fetchTapView(TapRequest(target = args.firstOrNull().orEmpty(), port = args.getOrNull(1)?.toIntOrNull()))
    } catch (e: StatusException) {
        println("${e.statusCode}: ${e.message}")
        service.close()
        return@runBlocking
    }
    println("Tap ${tap.id} open: ${tap.url} -> ${tap.target}")
    // Closing the service ends the event feed, and so this program.
    Runtime.getRuntime().addShutdownHook(Thread { service.close() })
    service.streamEvents(0).collect { page ->
        page.entries.forEach { println(describe(service, it.value())) }
    }
}

private fun describe(service: ValtaTiaService, event: WireEvent): String {
    val board = event.board
    val call = event.call
    return when {
        board != null -> "board v${board.version}: ${board.taps.size} taps, ${board.callers.size} callers, " +
            "${board.doors.size} doors, ${board.links.size} links"
        call != null -> {
            val caller = service.currentBoard().callers.firstOrNull { it.id == call.caller }?.name ?: call.caller
            listOfNotNull(event.type, call.method, call.path, call.status?.toString(), "from $caller",
                call.error, call.record?.let { "record $it" }).joinToString(" ")
        }
        else -> event.type
    }
}

/*
 * Forwards one inbound HTTP exchange to the backend and records the call. handle first asks the
 * recorder for a summary, then wraps the request body in a CountingInputStream so that the bytes
 * sent upstream are also captured. It then sends the request through the HttpClient and streams
 * the answer back while capturing it, before recording a CallOutcome. Refusals and failures go
 * through replyWithError instead, which writes a plain-text error and records the call with no
 * status. Within handle's try, every path ends by closing the exchange.
 */
package app.valtatia

import com.altatix.valtatia.model.CallSummary
import com.altatix.valtatia.model.Caller
import com.altatix.valtatia.model.CapturedBody
import com.altatix.valtatia.model.Header
import com.altatix.valtatia.tap.CallOutcome
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.io.IOException
import java.net.ConnectException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpHeaders
import java.net.http.HttpRequest
import java.net.http.HttpResponse

/**
 * Accepts one inbound request, forwards it to the backend, and answers the caller with what came
 * back.
 *
 * Both bodies stream through: the answer is written out as each chunk arrives, and a copy of each
 * body is kept to be recorded once the response has fully arrived.
 */
internal class ProxyHandler(
    private val backendUrl: String,
    private val client: HttpClient,
    private val captureLimit: Int,
    private val callerFactory: (header: (String) -> String?, replayId: Long?) -> Caller,
    private val recorder: CallTracker,
) : HttpHandler {

    private val backendRoot = backendUrl.trimEnd('/')

    override fun handle(exchange: HttpExchange) {
        val started = System.nanoTime()
        // Integer division truncates, so 1_999_999 ns counts as 1 ms.
        fun elapsedMillis() = (System.nanoTime() - started) / 1_000_000

        val method = exchange.requestMethod.uppercase()
        // The raw path keeps percent-encoding as received, and an empty path becomes "/" so the
        // backend URL always has one.
        val path = exchange.requestURI.rawPath?.takeIf { it.isNotEmpty() } ?: "/"
        val query = exchange.requestURI.rawQuery
        // Only the first value of a repeated header is seen through this lookup.
        val requestHeader = { name: String -> exchange.requestHeaders.getFirst(name) }

        // Each value of a repeated header becomes its own Header, so two Accept lines give two
        // entries.
        val requestHeaders = exchange.requestHeaders.flatMap { (name, values) ->
            values.map { Header(name, it) }
        }

        // A value that is not a number gives null, the same as no header.
        val replayId = requestHeader("X-Wire-Replay")?.toLongOrNull()
        val caller = callerFactory(requestHeader, replayId)
        // The summary exists before anything is forwarded, so success and every failure below are
        // recorded against it.
        val summary = recorder.summarizeCall(caller, method, path, query, replayId)

        // This local shadows the constructor's backendUrl; the error messages below use
        // this.backendUrl to show the configured base rather than the full target.
        val backendUrl = backendRoot + path + if (query != null) "?$query" else ""

        // Established before any branch so even a refused request records what was sent.
        val requestBodyIn = CountingInputStream(exchange.requestBody, captureLimit)
        // Deferred so the captured bytes are read only when recording, after forwarding has
        // drained as much of the body as was sent.
        val requestBody = { captureBody(requestBodyIn, requestHeader) }

        // Answers the caller with an error and records the call as having failed.
        val reply = { status: Int, message: String ->
            replyWithError(summary, caller, backendUrl, requestHeaders, requestBody, requestBodyIn,
                ::elapsedMillis, exchange, status, message)
        }

        try {
            // A request asking to upgrade the connection is refused with 501 before the backend is
            // contacted; the return still runs the finally that closes the exchange.
            exchange.requestHeaders.getFirst("Upgrade")?.let {
                reply(501, "upgrading the connection ($it) is not tapped yet; point this caller at the backend itself.")
                return
            }

            val contentLength = requestHeader("Content-Length")?.toLongOrNull()
            val chunked = requestHeader("Transfer-Encoding")
                ?.contains("chunked", ignoreCase = true) == true

            // A positive Content-Length gives a fixed-length stream of that size, and chunked with
            // no length gives an open-ended stream. Anything else sends no body, including a
            // length of 0 or one that is not a number.
            val body: HttpRequest.BodyPublisher = when {
                contentLength != null && contentLength > 0 -> HttpRequest.BodyPublishers.fromPublisher(
                    HttpRequest.BodyPublishers.ofInputStream { requestBodyIn },
                    contentLength,
                )
                contentLength == null && chunked -> HttpRequest.BodyPublishers.ofInputStream { requestBodyIn }
                else -> HttpRequest.BodyPublishers.noBody()
            }

            // A target that is not a valid URI throws here and is answered with 502 by the
            // RuntimeException handler below.
            val outgoing = HttpRequest.newBuilder(URI.create(backendUrl))
                .method(method, body)
            requestHeaders.filter { HeaderFilter.allowsRequestHeader(it.name) }.forEach {
                // HttpRequest.Builder throws for restricted header names; runCatching skips just
                // that header instead of failing the call.
                runCatching { outgoing.header(it.name, it.value) }
            }

            // Tell the backend it is reached through the tap:
            //
            //   X-Forwarded-Host   the host the caller used
            //   X-Forwarded-For    who connected to the tap
            //   X-Forwarded-Proto  the tap speaks plain HTTP
            //
            // A header the caller already sent is left as it is.
            requestHeader("Host")?.let { host ->
                if (requestHeader("X-Forwarded-Host") == null) outgoing.header("X-Forwarded-Host", host)
            }
            if (requestHeader("X-Forwarded-For") == null) {
                // The address of whoever opened the socket to the tap.
                outgoing.header("X-Forwarded-For", exchange.remoteAddress.address.hostAddress)
            }
            if (requestHeader("X-Forwarded-Proto") == null) outgoing.header("X-Forwarded-Proto", "http")

            val response = try {
                // Blocks until the backend's status and headers arrive; the body stays an
                // InputStream to be read below.
                client.send(outgoing.build(), HttpResponse.BodyHandlers.ofInputStream())
            } catch (e: ConnectException) {
                reply(502, "${this.backendUrl} did not answer (${e.message ?: "connection refused"}). Is it running?")
                return
            } catch (e: IOException) {
                reply(502, "${this.backendUrl} broke off before answering (${e.message ?: e.javaClass.simpleName}).")
                return
            }
            val status = response.statusCode()
            val responseHeaders = headersOf(response.headers())

            responseHeaders
                .filter { HeaderFilter.allowsResponseHeader(it.name) }
                .forEach { exchange.responseHeaders.add(it.name, it.value) }

            // The backend's declared length decides how the answer is framed to the caller.
            val upstreamDeclaredLength = response.headers().firstValueAsLong("Content-Length")
            // These define an empty body.
            val noBody = method == "HEAD" || status == 204 || status == 304 || status in 100..199

            // Stays null unless streaming the answer fails.
            var errorMessage: String? = null
            val responseBodyIn = CountingInputStream(response.body(), captureLimit)
            try {
                // For HttpServer, -1 means no body and 0 means a chunked one.
                val responseLength = when {
                    // HttpServer reads 0 as chunked, so a declared length of 0 must also become
                    // -1. Content-Length 512 sends 512, and an absent length sends 0 for chunked.
                    noBody -> -1L
                    upstreamDeclaredLength.isPresent && upstreamDeclaredLength.asLong == 0L -> -1L
                    upstreamDeclaredLength.isPresent -> upstreamDeclaredLength.asLong
                    else -> 0L // chunked
                }
                // Headers must be sent before anything is written to responseBody.
                exchange.sendResponseHeaders(status, responseLength)

                if (!noBody) {
                    val sink = exchange.responseBody
                    val buffer = ByteArray(16384)
                    while (true) {
                        val read = responseBodyIn.read(buffer)
                        // read returns -1 at end of stream.
                        if (read < 0) break
                        // Flush each chunk so a caller watching the stream sees it at once.
                        sink.write(buffer, 0, read)
                        sink.flush()
                    }
                }
            } catch (e: IOException) {
                // The caller has gone, or the backend stopped mid-answer. What did arrive is still
                // recorded, along with what went wrong.
                errorMessage = "The answer was cut off (${e.message ?: e.javaClass.simpleName}): " +
                    "the caller went away, or the backend stopped sending."
            } finally {
                // Both streams are closed even after a failure; runCatching keeps a close error
                // from replacing the recorded one.
                runCatching { responseBodyIn.close() }
                runCatching { exchange.responseBody.close() }
            }

            // Captured bytes are held up to captureLimit while bytesRead counts everything read,
            // and the backend's own Content-Type and Content-Encoding describe them.
            val responseBody: CapturedBody = BodyCapturer.capture(
                responseBodyIn.capturedBytes(), responseBodyIn.bytesRead,
                response.headers().firstValue("Content-Type").orElse(null),
                response.headers().firstValue("Content-Encoding").orElse(null),
            )

            // Recorded after streaming, with the backend's status kept even when errorMessage
            // reports a cut-off answer.
            recorder.recordOutcome(summary, caller, CallOutcome(
                target = backendUrl,
                requestHeaders = requestHeaders,
                requestBody = requestBody(),
                rawRequest = requestBodyIn.capturedBytes(),
                status = status,
                responseHeaders = responseHeaders,
                responseBody = responseBody,
                error = errorMessage,
                durationMs = elapsedMillis(),
            ))
        } catch (e: InterruptedException) {
            // Restores the interrupt flag that catching InterruptedException cleared.
            Thread.currentThread().interrupt()
            reply(502, "The tap was closed while this call was in flight.")
        } catch (e: RuntimeException) {
            // Covers the builder and client rejecting the request, such as an unusable method or
            // URI.
            reply(502, "the request could not be forwarded (${e.message ?: e.javaClass.simpleName}).")
        } finally {
            exchange.close()
        }
    }

    /**
     * Answers the caller with a plain-text account of why the call failed, and records the failure.
     */
    private fun replyWithError(
        summary: CallSummary,
        caller: Caller,
        backendUrl: String,
        requestHeaders: List<Header>,
        requestBody: () -> CapturedBody,
        requestBodyIn: CountingInputStream,
        elapsedMillis: () -> Long,
        exchange: HttpExchange,
        status: Int,
        message: String,
    ) {
        // If the error cannot be written, for instance because headers already went out, the
        // failure is still recorded below.
        runCatching {
            val bytes = ("Live wire: $message\n").toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.set("Content-Type", "text/plain; charset=utf-8")
            // The exact byte count is sent so the error goes out with a fixed length.
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        // A null status marks that no backend answer exists for this call.
        recorder.recordOutcome(summary, caller, CallOutcome(
            target = backendUrl,
            requestHeaders = requestHeaders,
            requestBody = requestBody(),
            rawRequest = requestBodyIn.capturedBytes(),
            status = null,
            responseHeaders = emptyList(),
            responseBody = CapturedBody.NONE,
            error = message,
            durationMs = elapsedMillis(),
        ))
    }

    /**
     * Flattened like the request headers, one Header per value.
     */
    private fun headersOf(headers: HttpHeaders): List<Header> =
        headers.map().flatMap { (name, values) -> values.map { Header(name, it) } }

    /**
     * Shared by the success and error paths through the requestBody lambda, so both describe the
     * request body the same way.
     */
    private fun captureBody(
        stream: CountingInputStream,
        header: (String) -> String?,
    ): CapturedBody = BodyCapturer.capture(
        stream.capturedBytes(), stream.bytesRead, header("Content-Type"), header("Content-Encoding"),
    )
}

/*
 * Sends a recorded call again through its tap on localhost. It rebuilds the method, path, query,
 * body and allowed headers, and adds an X-Wire-Replay header holding the replay id. The replay is
 * refused with a 409 when the tap is gone or the body was cut short. A network failure comes back
 * as a result with no status rather than being thrown.
 */
package app.valtatia

import com.altatix.valtatia.model.ReplayResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

class ReplayClient(private val client: HttpClient) {

    suspend fun replay(
        replayId: Long,
        recordedCall: RecordedCall,
        tap: TapServer?,
    ): ReplayResult {
        val call = recordedCall.record.call
        if (tap == null) throw StatusException(409, "The tap this call went through is closed.")
        if (recordedCall.record.requestBody.kept < recordedCall.record.requestBody.size) {
            throw StatusException(
                409,
                "Only the first ${recordedCall.record.requestBody.kept} of ${
                    recordedCall.record.requestBody.size
                } bytes of its body were kept, so it cannot be sent again as it was.",
            )
        }

        val url = "http://localhost:${tap.port}${call.path}${call.query?.let { "?$it" }.orEmpty()}"
        val body =
            if (recordedCall.body.isEmpty()) {
                HttpRequest.BodyPublishers.noBody()
            } else {
                HttpRequest.BodyPublishers.ofByteArray(recordedCall.body)
            }
        val builder =
            HttpRequest
                .newBuilder(URI.create(url))
                .method(call.method, body)
                .timeout(Duration.ofSeconds(60))

        recordedCall.record.requestHeaders
            .filter { HeaderFilter.allowsRequestHeader(it.name) }
            .forEach { header -> runCatching { builder.header(header.name, header.value) } }
        builder.header("X-Wire-Replay", replayId.toString())

        // The blocking send runs on the IO dispatcher and is interrupted if the coroutine is
        // cancelled.
        return runInterruptible(Dispatchers.IO) { sendRequest(builder) }
    }

    private fun sendRequest(builder: HttpRequest.Builder): ReplayResult =
        try {
            val response = client.send(builder.build(), HttpResponse.BodyHandlers.discarding())
            ReplayResult(status = response.statusCode())
        } catch (e: IOException) {
            ReplayResult(status = null, error = e.message ?: e::class.java.simpleName)
        }
}

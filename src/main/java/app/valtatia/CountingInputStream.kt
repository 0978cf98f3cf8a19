/*
 * Wraps an input stream so every byte it returns is added to a running total, while bytes are
 * copied into an in-memory buffer until it holds captureLimit of them. Reads pass through
 * unchanged.
 */
package app.valtatia

import java.io.ByteArrayOutputStream
import java.io.InputStream
import kotlin.math.min

/** Counts every byte read, keeping only the first [captureLimit]. */
class CountingInputStream(
    private val source: InputStream,
    private val captureLimit: Int,
) : InputStream() {

    private val captured = ByteArrayOutputStream()

    @Volatile
    var bytesRead: Long = 0
        private set

    override fun read(): Int {
        val value = source.read()
        if (value >= 0) {
            bytesRead++
            if (captured.size() < captureLimit) captured.write(value)
        }
        return value
    }

    override fun read(
        buffer: ByteArray,
        offset: Int,
        length: Int,
    ): Int {
        val count = source.read(buffer, offset, length)
        if (count > 0) {
            bytesRead += count
            // Room is zero or negative once the buffer is full, and then nothing more is copied.
            // For example, with a limit of 10, 8 bytes captured and 5 read, only 2 are copied.
            val room = captureLimit - captured.size()
            if (room > 0) captured.write(buffer, offset, min(room, count))
        }
        return count
    }

    override fun available(): Int = source.available()

    override fun close() = source.close()

    fun capturedBytes(): ByteArray = captured.toByteArray()
}

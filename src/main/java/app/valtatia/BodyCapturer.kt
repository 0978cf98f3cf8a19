package app.valtatia

import com.altatix.valtatia.model.CapturedBody
import java.util.Base64

/** Turns the kept bytes of a body into what a record shows: text where the type is textual, else base64. */
object BodyCapturer {

    private val textual = Regex("^text/|json|xml|javascript|x-www-form-urlencoded|graphql|yaml")

    /** [size] is every byte that passed; [bytes] the ones kept. */
    fun capture(bytes: ByteArray, size: Long, contentType: String?, contentEncoding: String?): CapturedBody {
        val encoded = contentEncoding != null && !contentEncoding.equals("identity", ignoreCase = true)
        val text = !encoded && contentType != null && textual.containsMatchIn(contentType.lowercase())
        val note = listOfNotNull(
            "Only the first ${bytes.size} of $size bytes were kept.".takeIf { bytes.size < size },
            "The body is $contentEncoding-encoded, so it is kept as base64.".takeIf { encoded },
        ).joinToString(" ").ifEmpty { null }
        return CapturedBody(
            size = size,
            kept = bytes.size,
            text = if (text) bytes.toString(Charsets.UTF_8) else null,
            base64 = if (text) null else Base64.getEncoder().encodeToString(bytes),
            contentType = contentType,
            note = note,
        )
    }
}

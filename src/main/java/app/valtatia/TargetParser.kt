package app.valtatia

import java.net.URI

object TargetParser {

    fun normalizeTarget(target: String): String {
        val value = target.trim().let { if (it.matches(Regex("^\\d+$"))) "http://localhost:$it" else it }
        val uri = runCatching { URI(value) }.getOrNull()
        val valid =
            uri != null &&
                uri.scheme?.lowercase() in setOf("http", "https") &&
                !uri.host.isNullOrEmpty() &&
                (uri.port == -1 || uri.port in 1..65_535)
        if (!valid) {
            throw StatusException(400, "Give the backend's address, such as http://localhost:8080.")
        }
        return value.trimEnd('/')
    }

    /**
     * The port of [target] plus ten thousand. Null when [target] has no port in range or the
     * result would exceed 65535.
     */
    fun portWithOffset(target: String): Int? {
        // An address with no port yields -1 and so returns null.
        val port = runCatching { URI(target).port }.getOrNull()
        if (port == null || port !in 1..65_535) {
            return null
        }
        // For example, 8080 gives 18080. 60000 would give 70000, so null is returned.
        val offset = port + 10_000

        return offset.takeIf { it <= 65_535 }
    }
}

package app.valtatia

/**
 * Parses the incoming `User-Agent` header into a caller TYPE — the fallback way to
 * work out who is calling when nothing cleverer works. It knows *what kind* of thing
 * is calling, not *which project* that thing is.
 *
 * Intentionally loose and order-sensitive: browsers send a long, misleading UA starting
 * with "Mozilla/", so they're recognised by that prefix or by the Fetch Metadata and
 * client-hint headers; CFNetwork / Darwin agents count as iOS only when they don't
 * start with "Mozilla/".
 */
object UserAgentParser {
    /**
     * Classify the caller. Returns the caller `type` keyword plus an optional platform
     * name (Android, iOS, Chrome, curl, …).
     */
    fun parse(userAgent: String, header: (String) -> String?): Pair<String, String?> {
        // Lowercased once so every check below is case-insensitive; all patterns are written in
        // lowercase.
        val ua = userAgent.lowercase()

        // A browser sends a Mozilla/ User-Agent, Fetch Metadata headers, or a Chrome client hint.
        val isBrowser =
            ua.startsWith("mozilla/") || header("Sec-Fetch-Mode") != null || header("Sec-CH-UA") != null

        // First match wins. Mobile checks run before the browser check, so an app that also sends
        // Fetch Metadata or client-hint headers stays mobile. Tool and library checks run after
        // it, so a tool sending those headers counts as web.
        return when {
            // iOS / macOS: Apple's CFNetwork UAs carry the Darwin version (CFNetwork/…, Darwin/…),
            // unless the agent is a browser's Mozilla string.
            !ua.startsWith("mozilla/") && (ua.contains("cfnetwork") || ua.contains("darwin/")) -> "mobile" to "iOS"
            // Android apps: Dalvik or OkHttp-on-Android agents.
            ua.contains("dalvik") || (ua.contains("okhttp") && ua.contains("android")) -> "mobile" to "Android"
            // Cross-platform mobile runtimes.
            ua.startsWith("dart/") || ua.contains("dart:io") -> "mobile" to "Flutter"
            // Plain substring checks: a UA containing any of these words anywhere counts as React
            // Native.
            ua.contains("expo") || ua.contains("react-native") || ua.contains("reactnative") ->
                "mobile" to "React Native"
            // Browsers.
            isBrowser -> "web" to browserName(ua)
            // Command-line / API clients.
            ua.startsWith("curl/") -> "tool" to "curl"
            ua.startsWith("httpie/") -> "tool" to "HTTPie"
            ua.startsWith("postmanruntime/") -> "tool" to "Postman"
            ua.startsWith("insomnia/") -> "tool" to "Insomnia"
            // Common server-side HTTP libraries.
            ua.startsWith("okhttp/") -> "service" to "OkHttp"
            ua.startsWith("java-http-client/") || ua.startsWith("java/") -> "service" to "Java"
            ua.startsWith("go-http-client/") -> "service" to "Go"
            ua.startsWith("python-requests/") || ua.startsWith("python-urllib/") ||
                ua.startsWith("python-httpx/") || ua.startsWith("aiohttp/") -> "service" to "Python"
            // "node" must be the whole UA, while undici matches as a prefix with or without a
            // slash.
            ua.startsWith("axios/") || ua.startsWith("node-fetch/") ||
                ua == "node" || ua.startsWith("undici") -> "service" to "Node.js"
            ua.startsWith("ktor-client") -> "service" to "Ktor"
            else -> "unknown" to null
        }
    }

    /**
     * The human phrase for a [parse] result, as quoted in a caller's reason.
     */
    fun describe(kind: String, detail: String?): String = when (kind) {
        "mobile" -> "a ${detail ?: "mobile"} app"
        "web" -> "a browser" + (if (detail != null) " ($detail)" else "")
        "tool" -> detail ?: "a tool"
        "service" -> "a server library" + (if (detail != null) " ($detail)" else "")
        else -> "unknown"
    }

    /**
     * Edge UAs also carry chrome/ and safari/, and Chrome UAs carry safari/, so the most specific
     * name is tested first. Returns null when none appears, e.g. a non-Mozilla UA flagged as a
     * browser only by its headers.
     */
    private fun browserName(ua: String): String? = when {
        ua.contains("edg/") -> "Edge"
        ua.contains("firefox/") -> "Firefox"
        ua.contains("chrome/") || ua.contains("chromium/") -> "Chrome"
        ua.contains("safari/") -> "Safari"
        else -> null
    }
}

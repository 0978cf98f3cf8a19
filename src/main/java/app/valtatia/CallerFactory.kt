package app.valtatia

import com.altatix.valtatia.model.Caller
import com.altatix.valtatia.model.Deployable
import java.net.URI

/** Builds callers bound to a deployable, and the origins they are matched on. */
object CallerFactory {

    /** A caller bound to [deployable]: its run id and name, and a kind from its role where it has one. */
    fun build(
        deployable: Deployable,
        kind: String,
        platform: String?,
        direct: Boolean,
        why: String,
        guess: String?,
    ): Caller = Caller(
        id = CallRequest.runKey(deployable.id),
        name = deployable.name,
        kind = CallRequest.roleName(deployable.role) ?: kind,
        platform = platform,
        exact = direct,
        why = why,
        guess = guess,
    )

    /**
     * The origin of [url] as scheme://host:port, with the scheme's default port filled in, so
     * "http://localhost/a" and "http://LOCALHOST:80" meet. Null for null or what does not parse.
     */
    fun normalizeOrigin(url: String?): String? {
        val uri = runCatching { URI(url?.trim() ?: return null) }.getOrNull() ?: return null
        val scheme = uri.scheme?.lowercase() ?: return null
        val host = uri.host?.lowercase()?.takeIf { it.isNotEmpty() } ?: return null
        val port = when {
            uri.port >= 0 -> uri.port
            scheme == "http" -> 80
            scheme == "https" -> 443
            else -> return null
        }
        return "$scheme://$host:$port"
    }
}

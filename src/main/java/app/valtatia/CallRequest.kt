package app.valtatia

import com.altatix.valtatia.model.Caller
import com.altatix.valtatia.model.Deployable
import com.altatix.valtatia.model.Role

/**
 * One incoming request: the headers it carried plus the runtime's own knowledge
 * (known deployables, a tap target, the group map). Caller resolvers interrogate
 * this rather than the raw headers, so they share the lookup and key logic.
 */
class CallRequest(
    val headers: (String) -> String?,
    val deployables: List<Deployable>,
    val tapTarget: String?,
    selfId: String?,
    val idsByKey: Map<String, String>,
) {
    /** The User-Agent classification of this request: `(kind, detail)` — see [UserAgentParser.parse]. */
    private val clientInfo: Pair<String, String?> =
        UserAgentParser.parse(headers("User-Agent").orEmpty(), headers)

    /** Caller type keyword from the User-Agent: `mobile`, `web`, `tool`, `service`, or `unknown`. */
    val callerType: String = clientInfo.first

    /** Specific platform when the User-Agent names one (Android, iOS, Chrome, curl, …). */
    val callerPlatform: String? = clientInfo.second

    /** Key of this request's caller group, looked up in [idsByKey]. */
    val groupKey: String = Keys.groupKey(callerType, callerPlatform)

    /** Deployables other than this one (matched by name or id). */
    val otherDeployables: List<Deployable> =
        deployables.filter { it.name != selfId && it.id != selfId }

    /** Build a [Caller] bound to a known deployable. */
    fun toCaller(deployable: Deployable, direct: Boolean, reason: String) =
        CallerFactory.build(deployable, callerType, callerPlatform, direct, reason, groupKey)

    /** A caller named by a header (e.g. `X-Wire-Caller`), matched against known deployables. */
    fun callerByName(name: String, reason: String): Caller {
        // Exact, case-sensitive name match; when names are duplicated, the first listed deployable
        // wins.
        val match = deployables.firstOrNull { it.name == name }
        return if (match != null) {
            // For a known name, the caller takes the deployable's run id and its role-based type.
            toCaller(match, direct = true, reason = reason)
        } else {
            // An unknown name still counts as direct. Its "d:" id keeps it apart from "run:"
            // deployable ids and "g:" group keys.
            Caller(
                id = "d:$name", name = name, kind = callerType, platform = callerPlatform,
                exact = true, why = reason, guess = groupKey,
            )
        }
    }

    /** Key formats for caller ids and the group map. */
    companion object Keys {
        /**
         * Example: ("mobile", "iOS") gives "g:mobile:iOS"; a null platform leaves the key ending
         * in a colon, e.g. "g:unknown:".
         */
        fun groupKey(type: String, platform: String?): String = "g:$type:${platform ?: ""}"
        fun runKey(id: String): String = "run:$id"
        /**
         * Null for any other role, so toCaller keeps the User-Agent type instead.
         */
        fun roleName(role: Role): String? = when (role) {
            Role.WEB -> "web"
            Role.MOBILE -> "mobile"
            Role.API, Role.WORKER -> "service"
            else -> null
        }
    }
}

/*
 * Tries six resolvers in a fixed order; each reads only the shared CallRequest and either names a
 * Caller or returns null so the next one runs. The order runs from strongest to weakest evidence:
 * tap target, the X-Wire-Caller header, Origin/Referer matched to another deployable's address,
 * the user's group map, a role guess, and the User-Agent fallback. The fallback never returns
 * null, so it must stay last.
 */
package app.valtatia

import com.altatix.valtatia.model.Caller
import com.altatix.valtatia.model.Role

/**
 * The caller-resolution chain, in priority order. Resolution is total: a User-Agent
 * fallback is the catch-all, so there is always a caller.
 */
object CallerResolvers {

    /**
     * Whether a deployable's platform fits the caller's: iOS callers never match
     * android deployables and Android callers never match ios ones.
     */
    private fun platformMatches(deployablePlatform: String?, callerPlatform: String?): Boolean =
        when (callerPlatform) {
            "iOS" -> deployablePlatform != "android"
            "Android" -> deployablePlatform != "ios"
            else -> true
        }

    /**
     * A blank tap target is skipped, but any other name stops the chain: callerByName still builds
     * a "d:name" caller when no deployable has that name.
     */
    private val tapTarget = CallerResolver { request ->
        request.tapTarget?.takeIf { it.isNotBlank() }?.let { name ->
            request.callerByName(name, "This tap was opened for $name.")
        }
    }

    /**
     * The header is trimmed first, so a whitespace-only value is ignored rather than becoming a
     * caller.
     */
    private val wireCallerHeader = CallerResolver { request ->
        request.headers("X-Wire-Caller")?.trim()?.takeIf { it.isNotEmpty() }?.let { name ->
            request.callerByName(name, "The request says it is $name (X-Wire-Caller).")
        }
    }

    /**
     * Origin is tried before Referer, and Referer is still tried when Origin is present but
     * matches nothing. Only other deployables are searched, so a request is never attributed to
     * this deployable by its own address.
     */
    private val originReferer = CallerResolver { request ->
        listOf("Origin", "Referer").firstNotNullOfOrNull { header ->
            CallerFactory.normalizeOrigin(request.headers(header))?.let { origin ->
                request.otherDeployables
                    .firstOrNull { CallerFactory.normalizeOrigin(it.appUrl) == origin }
                    ?.let { request.toCaller(it, direct = true, reason = "Its $header is ${it.name}'s address, $origin.") }
            }
        }
    }

    /**
     * The group key, such as "g:mobile:Android", maps to a deployable id. An id with no matching
     * deployable falls through to the role guess.
     */
    private val groupMap = CallerResolver { request ->
        request.idsByKey[request.groupKey]?.let { id ->
            request.deployables.firstOrNull { it.id == id }?.let { deployable ->
                request.toCaller(
                    deployable,
                    direct = true,
                    reason = "You said ${UserAgentParser.describe(request.callerType, request.callerPlatform)} is ${deployable.name}.",
                )
            }
        }
    }

    /** Only fires when exactly one other deployable has that role and fits the platform; always a guess. */
    private val roleGuess = CallerResolver { request ->
        val role = when (request.callerType) {
            "web" -> Role.WEB
            "mobile" -> Role.MOBILE
            else -> null
        }
        // Only web and mobile callers have a role to guess from; tool, service and unknown callers
        // go straight to the fallback.
        if (role == null) {
            null
        } else {
            // singleOrNull gives up on zero or several matches. Example: for an iOS caller with
            // one "android" and one "ios" mobile deployable, the android one is filtered out and
            // the ios one is guessed.
            request.otherDeployables
                .filter { it.role == role && platformMatches(it.platform, request.callerPlatform) }
                .singleOrNull()
                ?.let { deployable ->
                    request.toCaller(
                        deployable,
                        direct = false,
                        reason = "Guessed: it looks like ${UserAgentParser.describe(request.callerType, request.callerPlatform)} and ${deployable.name} is the only one running.",
                    )
                }
        }
    }

    /**
     * Example labels: a mobile caller with no platform becomes "Mobile app", and an Android one
     * becomes "Android app".
     */
    private val userAgentFallback = CallerResolver { request ->
        val label = when (request.callerType) {
            "mobile" -> "${request.callerPlatform ?: "Mobile"} app"
            "web" -> request.callerPlatform ?: "Web page"
            "tool" -> request.callerPlatform ?: "Tool"
            "service" -> request.callerPlatform ?: "Service"
            else -> "Unknown caller"
        }
        // The id is the group key, so every caller of the same kind and platform, such as
        // "g:tool:curl", shares one id.
        Caller(
            id = request.groupKey,
            name = label,
            kind = request.callerType,
            platform = request.callerPlatform,
            exact = false,
            why = if (request.callerType == "unknown") {
                "Nothing in the request says who it is."
            } else {
                "Guessed from its User-Agent: ${UserAgentParser.describe(request.callerType, request.callerPlatform)}."
            },
            guess = request.groupKey,
        )
    }

    /** Default, in-order chain. */
    val defaultResolvers: List<CallerResolver> = listOf(
        tapTarget,
        wireCallerHeader,
        originReferer,
        groupMap,
        roleGuess,
        userAgentFallback,
    )
}

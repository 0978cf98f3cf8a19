package app.valtatia

import com.altatix.valtatia.model.Caller

/**
 * The ordered chain consulted to attribute a request to a caller.
 */
class CallerChain(private val resolvers: List<CallerResolver>) {
    /** Resolve the caller for [request]. Total: the User-Agent fallback always answers. */
    fun resolve(request: CallRequest): Caller =
        resolvers.firstNotNullOf { it.caller(request) }

    /**
     * The last default resolver never returns null, so resolve never throws. A list without such a
     * catch-all makes firstNotNullOf throw NoSuchElementException.
     */
    companion object {
        /** The default chain: tap target → header → Origin/Referer → group map → role guess → UA. */
        val default: CallerChain = CallerChain(CallerResolvers.defaultResolvers)
    }
}

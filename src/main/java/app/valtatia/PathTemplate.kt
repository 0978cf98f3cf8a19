package app.valtatia

/** The route a path belongs to, so calls that differ only by an id share one door. */
object PathTemplate {

    /** Numbers, UUIDs and long hex strings. */
    private val idLike = Regex(
        "\\d+|[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}|[0-9a-fA-F]{16,}",
    )

    /** "/users/42/orders" gives "/users/{id}/orders". */
    fun template(path: String): String =
        path.split('/').joinToString("/") { if (idLike.matches(it)) "{id}" else it }
}

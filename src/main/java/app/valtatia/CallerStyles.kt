package app.valtatia

import com.altatix.valtatia.model.BlockLook
import com.altatix.valtatia.model.Caller
import com.altatix.valtatia.model.Deployable
import com.altatix.valtatia.model.Role
import com.altatix.valtatia.read.Product
import com.altatix.scene.model.BlockShape

/**
 * How callers and deployables are drawn: the look of their blocks, their logos, and the colour of
 * each request method.
 */
internal object CallerStyles {

    /** The look of a deployable's block. A phone on Android, by itself or by its caller, gets the Android icon. */
    fun styleFor(deployable: Deployable, caller: Caller? = null): BlockLook {
        // The role's own look is the default; only a phone's icon is ever swapped.
        val look = deployable.role.look
        // The deployable's platform is matched as "android" and the caller's as "Android", both
        // case-sensitively.
        return if (deployable.role == Role.MOBILE &&
            (deployable.platform == "android" || caller?.platform == "Android")
        ) look.copy(glyph = "android") else look
    }

    /**
     * A caller's block look, chosen by its kind. An unrecognised or missing kind falls back to a
     * muted desktop.
     */
    fun styleForKind(caller: Caller): BlockLook = when (caller.kind) {
        "mobile" -> Role.MOBILE.look.let {
            // Only the exact platform "Android" swaps the icon; any other phone keeps the mobile
            // role's icon.
            if (caller.platform == "Android") it.copy(glyph = "android") else it
        }
        "replay", "tool" -> BlockLook(BlockShape.DEVICE, "laptop", "yellow")
        "web" -> Role.WEB.look
        "service" -> Role.API.look
        else -> BlockLook(BlockShape.DEVICE, "desktop", "muted")
    }

    /**
     * The icon drawn on a deployable's block. Null when there is no mark for it.
     */
    fun logoFor(deployable: Deployable, caller: Caller? = null): String? = when (deployable.role) {
        // A web service named after a browser is drawn with that browser's logo.
        Role.WEB -> browserLogos[deployable.name]
        // Android when the deployable or its caller says so; any other phone is drawn as Apple.
        Role.MOBILE -> if (deployable.platform == "android" || caller?.platform == "Android") "android" else "apple"
        else -> Product.fromDisplayName(deployable.product)?.logo
    }

    /** The logo for a caller: its browser for a web caller, its OS for a phone. */
    fun logoForCaller(caller: Caller): String? = when (caller.kind) {
        "web" -> browserLogos[caller.platform]
        // An OS other than iOS or Android has no logo.
        "mobile" -> when (caller.platform) {
            "iOS" -> "apple"
            "Android" -> "android"
            else -> null
        }
        else -> null
    }

    /**
     * The colour a request method is drawn in.
     */
    fun methodColor(method: String): String = when (method) {
        "GET", "HEAD" -> "blue"
        "POST" -> "green"
        "DELETE" -> "red"
        "PUT", "PATCH" -> "orange"
        else -> "muted"
    }

    /** Browser name to its icon. */
    private val browserLogos = mapOf(
        "Chrome" to "googlechrome",
        "Safari" to "safari",
        "Firefox" to "firefoxbrowser",
        "Brave" to "brave",
        "Arc" to "arc",
    )
}

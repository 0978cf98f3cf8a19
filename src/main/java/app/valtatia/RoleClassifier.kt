package app.valtatia

import com.altatix.valtatia.model.Role
import com.altatix.valtatia.read.Product
import com.altatix.valtatia.read.RunTraits

/** Works out the role a run plays: from its product fingerprints, its platform, then whether it serves. */
object RoleClassifier : RoleResolver {

    /** Phones are mobile; any other platform named like a role takes that role, the rest are OTHER. */
    fun roleOf(platform: String): Role = when (platform) {
        "ios", "android" -> Role.MOBILE
        else -> Role.findById(platform) ?: Role.OTHER
    }

    /** A product found in the run's text or ports wins over the platform; a run that serves is an API. */
    override fun role(traits: RunTraits): Role =
        Product.detect(traits.text, traits.ports)?.role
            ?: roleOf(traits.platform).takeIf { it != Role.OTHER }
            ?: when {
                traits.serves -> Role.API
                traits.settled -> Role.WORKER
                else -> Role.OTHER
            }
}

package com.altatix.valtatia.model

import com.altatix.scene.model.BlockShape
import com.fasterxml.jackson.annotation.JsonValue

/**
 * A peer's role in the topology.
 *
 * [label] is what the peer renders as, [look] how its block is drawn, and [place] where it sits.
 * [store] is derived from the role.
 */
enum class Role(
    @get:JsonValue val id: String,
    val label: String,
    val look: BlockLook,
    val place: Place,
) {
    WEB("web", "web", BlockLook(BlockShape.DEVICE, "browser", "blue"), Place.CALLERS),
    MOBILE("mobile", "mobile", BlockLook(BlockShape.DEVICE, "iphone", "purple"), Place.CALLERS),
    API("api", "API", BlockLook(BlockShape.BOX, "server", "green"), Place.APIS),
    WORKER("worker", "worker", BlockLook(BlockShape.BOX, "gear", "yellow"), Place.BEHIND),
    QUEUE("queue", "queue", BlockLook(BlockShape.QUEUE, "queue", "pink"), Place.BEHIND),
    DATABASE("database", "database", BlockLook(BlockShape.CYLINDER, "database", "orange"), Place.BEHIND),
    CACHE("cache", "cache", BlockLook(BlockShape.STACK, "cache", "red"), Place.BEHIND),
    STORAGE("storage", "storage", BlockLook(BlockShape.CLOUD, "storage", "accent"), Place.BEHIND),
    /**
     * OTHER renders as "runs" rather than as its id.
     */
    OTHER("other", "runs", BlockLook(BlockShape.BOX, "cpu", "muted"), Place.BEHIND),
    ;

    /** Whether the peer keeps data. */
    val store: Boolean get() = this == QUEUE || this == DATABASE || this == CACHE || this == STORAGE

    companion object {
        /**
         * A null or unknown id yields null, not OTHER.
         */
        fun findById(id: String?): Role? = entries.find { it.id == id }
    }
}

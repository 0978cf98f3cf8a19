package com.altatix.valtatia.model

/** Where on the topology a peer sits. */
enum class Place {
    /** Clients calling in, such as web and mobile. */
    CALLERS,

    /** Where the API(s) live. */
    APIS,

    /** Everything behind the APIs: workers and stores. */
    BEHIND,
}

package app.valtatia

/** Rejects a request with an HTTP status code and a message. */
class StatusException(val statusCode: Int, message: String) : RuntimeException(message)

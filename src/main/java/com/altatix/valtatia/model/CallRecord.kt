package com.altatix.valtatia.model

/**
 * A captured call: the summary plus its caller, target, and the request and
 * response headers and bodies.
 */
public data class CallRecord(
    val call: CallSummary,
    val caller: Caller,
    val target: String,
    val requestHeaders: List<Header>,
    val requestBody: CapturedBody,
    val responseHeaders: List<Header>,
    val responseBody: CapturedBody,
)

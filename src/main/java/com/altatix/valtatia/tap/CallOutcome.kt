package com.altatix.valtatia.tap

import com.altatix.valtatia.model.CapturedBody
import com.altatix.valtatia.model.Header

/**
 * One forwarded HTTP call as a *fact*: exactly what was sent, exactly what came back,
 * or exactly the error that ended it. Raw request bytes travel alongside the decoded bodies.
 */
data class CallOutcome(
  val target: String,
  val requestHeaders: List<Header>,
  val requestBody: CapturedBody,
  val rawRequest: ByteArray,
  val status: Int?,
  val responseHeaders: List<Header>,
  val responseBody: CapturedBody,
  val error: String?,
  val durationMs: Long,
)

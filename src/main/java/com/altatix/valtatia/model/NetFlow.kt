/*
 * Immutable record of a link with sent, received and at Long values.
 */
package com.altatix.valtatia.model

data class NetFlow(val link: String, val sent: Long, val received: Long, val at: Long)

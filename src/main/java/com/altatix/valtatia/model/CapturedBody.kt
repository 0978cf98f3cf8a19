/*
 * Captured body: size, kept count, optional text, base64, content type and note.
 */
package com.altatix.valtatia.model

data class CapturedBody(
    val size: Long,
    val kept: Int,
    val text: String? = null,
    val base64: String? = null,
    val contentType: String? = null,
    val note: String? = null,
) {
    companion object {
        /**
         * NONE has zero size and kept, and every optional field null.
         */
        val NONE = CapturedBody(0, 0)
    }
}

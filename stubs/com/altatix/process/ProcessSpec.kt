// Stand-in for the maker's process library (not served by any registry): only what this project calls.
package com.altatix.process

/** A command to run, and whether its errors are read with its output. */
data class ProcessSpec(val command: List<String>, val redirectErrorStream: Boolean = false)

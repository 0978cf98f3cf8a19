// Stand-in for the maker's scene library (not served by any registry): only what this project calls.
package com.altatix.scene.script

/** What a scene is made of, before it is rendered. */
data class SceneScript(
    val title: String,
    val summary: String,
    val blocks: List<ScriptBlock>,
    val links: List<ScriptLink>,
    val steps: List<ScriptStep>,
    val zones: List<ScriptZone> = emptyList(),
)

data class ScriptBlock(val id: String, val name: String, val kind: String, val subtitle: String, val logo: String? = null)

/** A link between two blocks; a [likely] one was guessed, not seen. */
data class ScriptLink(
    val from: String,
    val to: String,
    val label: String,
    val id: String,
    val likely: Boolean = false,
    val tone: String? = null,
) {
    fun key(): String = id
}

data class ScriptStep(
    val title: String,
    val member: List<String>,
    val focus: List<String>,
    val tags: List<ScriptTag>,
    val camera: String,
)

data class ScriptTag(val block: String, val text: String, val tone: String, val glyph: String)

data class ScriptZone(val id: String, val name: String, val members: List<String>, val tone: String)

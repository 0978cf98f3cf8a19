package app.valtatia

import com.altatix.scene.layout.GridCell
import com.altatix.scene.look.BlockLook
import com.altatix.scene.model.Scene
import com.altatix.scene.script.SceneScript

/** The look of each block, by block id. */
class LookMap(val looks: Map<String, BlockLook>)

/** The grid cell of each block, by block id. */
class GridMap(val cells: Map<String, GridCell>)

/** Turns a [SceneScript] into a [Scene]: each block joined with its look and cell. */
class SceneRenderer(private val looks: LookMap, private val grid: GridMap) {

    fun render(script: SceneScript): Scene = Scene(
        script.title,
        script.summary,
        script.blocks.map { Scene.Block(it, looks.looks.getValue(it.id), grid.cells.getValue(it.id)) },
        script.links,
        script.steps,
        script.zones,
    )
}

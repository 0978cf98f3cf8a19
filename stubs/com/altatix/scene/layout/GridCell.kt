// Stand-in for the maker's scene library (not served by any registry): only what this project calls.
package com.altatix.scene.layout

/** Where a block sits on the scene's grid. */
data class GridCell(val row: Int, val column: Int)

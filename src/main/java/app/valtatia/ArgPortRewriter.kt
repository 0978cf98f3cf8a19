/*
 * Rewrites a launch so each standalone occurrence of the old port number in its args and command
 * becomes the new port, leaving other fields as they are.
 */
package app.valtatia

import com.altatix.valtatia.front.Launch

/** Replaces standalone numeric [oldPort] values in launch args and commands. */
public object ArgPortRewriter : LaunchTransformer {

  override fun rewrite(
    launch: Launch,
    oldPort: Int,
    newPort: Int,
  ): Launch {
    val pattern = Regex("""(?<![\d.])$oldPort(?![\d.])""")
    fun String.replacePort(): String = pattern.replace(this, newPort.toString())

    return launch.copy(
      args = launch.args.map { it.replacePort() },
      command = launch.command?.replacePort(),
    )
  }
}

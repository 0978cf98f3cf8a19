/*
 * Produces a launch whose env points at the new port. Values holding the old port are replaced,
 * and any listed port variable the launch lacks is added with the new port.
 */
package app.valtatia

import com.altatix.valtatia.front.Launch

/** Rewrites env values equal to the old port and sets missing common port env vars to the new port. */
public class EnvPortRewriter(
  private val portNames: List<String>,
) : LaunchTransformer {

  override fun rewrite(
    launch: Launch,
    oldPort: Int,
    newPort: Int,
  ): Launch {
    val oldPortText = oldPort.toString()
    val newPortText = newPort.toString()
    // The comparison trims the value first, so " 8080 " counts as a match and becomes the bare new
    // port text.
    val rewritten = launch.env.mapValues { (_, value) ->
      if (value.trim() == oldPortText) newPortText else value
    }

    // Only names absent from the original env are added, so a listed variable already set keeps
    // its own value.
    val named = portNames
      .filterNot { launch.env.containsKey(it) }
      .associateWith { newPortText }

    // No key is in both maps, because the added names were filtered against the same keys that
    // rewritten holds.
    return launch.copy(env = rewritten + named)
  }

  public companion object {
    public val Default: EnvPortRewriter = EnvPortRewriter(
      listOf(
        "PORT",
        "SERVER_PORT",
        "HTTP_PORT",
        "APP_PORT",
        "QUARKUS_HTTP_PORT",
        "MICRONAUT_SERVER_PORT",
        "FLASK_RUN_PORT",
        "UVICORN_PORT",
        "KTOR_DEPLOYMENT_PORT",
      ),
    )
  }
}

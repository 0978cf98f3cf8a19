/*
 * Runs a fixed list of transformers in sequence, feeding each one's output into the next, to move
 * a launch from one port to another.
 */
package app.valtatia

import com.altatix.valtatia.front.Launch

/** Ordered transformers applied one after another to a launch. */
public class LaunchRewriteChain(
  private val rewriters: List<LaunchTransformer>,
) {

  public fun applyAll(
    launch: Launch,
    oldPort: Int,
    newPort: Int,
  ): Launch {
    var current = launch
    // Each rewriter sees the previous one's result, so later rewriters work on already changed
    // args and env.
    rewriters.forEach { rewriter -> current = rewriter.rewrite(current, oldPort, newPort) }
    return current
  }

  public companion object {
    /**
     * These two touch different fields, so their order does not change the result.
     */
    public val Default: LaunchRewriteChain = LaunchRewriteChain(
      listOf(
        ArgPortRewriter,
        EnvPortRewriter.Default,
      ),
    )
  }
}

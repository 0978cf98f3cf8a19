/*
 * Produces a Launch rewritten from an old port number to a new one.
 */
package app.valtatia;

import com.altatix.valtatia.front.Launch;

public interface LaunchTransformer {

    Launch rewrite(Launch launch, int oldPort, int newPort);
}

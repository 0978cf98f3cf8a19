/*
 * Resolves the Caller that a CallRequest came from, through one method.
 */
package app.valtatia;

import com.altatix.valtatia.model.Caller;

public interface CallerResolver {

    Caller caller(CallRequest req);
}

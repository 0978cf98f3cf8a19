/*
 * Looks up TapView data, either one view for a TapRequest or every view for a tap id.
 */
package app.valtatia;

import com.altatix.valtatia.model.TapRequest;
import com.altatix.valtatia.model.TapView;

import java.util.List;

import kotlin.coroutines.Continuation;

public interface TapGateway {

    /**
     * Takes a Kotlin Continuation and returns Object, which is how a Kotlin suspend function
     * appears to Java callers; the TapView is delivered through the continuation.
     */
    Object fetchTapView(TapRequest request, Continuation<? super TapView> continuation);

    Object listTapViews(String tapId, Continuation<? super List<TapView>> continuation);
}

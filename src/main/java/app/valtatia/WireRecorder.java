/*
 * Exposes recorded wire events as a paged stream, an observable integer state, and suspending
 * lookup and replay of a single call record by id.
 */
package app.valtatia;

import com.altatix.eventlog.LogPage;
import com.altatix.valtatia.model.CallRecord;
import com.altatix.valtatia.model.ReplayResult;
import com.altatix.valtatia.model.WireEvent;

import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.StateFlow;

public interface WireRecorder {

    /**
     * Each emission is one LogPage of WireEvent values, read from sinceOffset onward.
     */
    Flow<LogPage<WireEvent>> streamEvents(long sinceOffset);

    /**
     * A StateFlow always holds a current value, so a new collector gets the latest Integer at
     * once.
     */
    StateFlow<Integer> observeState();

    Object fetchCallRecord(
        long recordId,
        Continuation<? super CallRecord> continuation
    );

    Object replayCall(
        long recordId,
        Continuation<? super ReplayResult> continuation
    );

    void reset();
}

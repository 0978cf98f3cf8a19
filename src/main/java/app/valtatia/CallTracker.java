package app.valtatia;

import com.altatix.valtatia.model.CallSummary;
import com.altatix.valtatia.model.Caller;
import com.altatix.valtatia.tap.CallOutcome;

public interface CallTracker {

    /**
     * parentId is a boxed Long, so null must be handled before unboxing.
     */
    CallSummary summarizeCall(
        Caller caller,
        String method,
        String path,
        String query,
        Long parentId
    );

    void recordOutcome(CallSummary summary, Caller caller, CallOutcome outcome);
}

package app.valtatia;

import com.altatix.valtatia.model.CallSummary;
import com.altatix.valtatia.model.Caller;
import com.altatix.valtatia.tap.CallOutcome;

public interface CallTracker {

    /**
     * deadlineMs is a boxed Long, so null must be handled before unboxing.
     */
    CallSummary summarizeCall(
        Caller caller,
        String beforeCamera,
        String afterCamera,
        String onServer,
        Long deadlineMs
    );

    void recordOutcome(CallSummary summary, Caller caller, CallOutcome outcome);
}

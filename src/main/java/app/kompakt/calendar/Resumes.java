package app.kompakt.calendar;

import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.StateFlowImpl;

public abstract class Resumes {
    /**
     * Process-wide counter starting at zero; collectors see only the latest value.
     */
    public static final StateFlowImpl count = FlowKt.MutableStateFlow(0);
}

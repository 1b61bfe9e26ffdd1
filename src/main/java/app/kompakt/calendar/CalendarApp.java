package app.kompakt.calendar;

import android.app.Application;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.CalendarContract;

import app.kompakt.calendar.sync.Dav$$ExternalSyntheticLambda0;
import app.kompakt.calendar.sync.SyncStatus;

import kotlin.ResultKt;
import kotlin.SynchronizedLazyImpl;
import kotlin.text.RegexKt;

import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.ReadonlyStateFlow;
import kotlinx.coroutines.flow.StateFlowImpl;

public final class CalendarApp extends Application {
    /**
     * Null until onCreate runs; code that runs earlier must not rely on it.
     */
    public static CalendarApp instance;
    /**
     * Each lazy value is built once, on first access, under a lock.
     */
    public static final SynchronizedLazyImpl raws$delegate = RegexKt.lazy(new Dav$$ExternalSyntheticLambda0(1));
    public static final SynchronizedLazyImpl prefs$delegate = RegexKt.lazy(new Dav$$ExternalSyntheticLambda0(2));
    public static final SynchronizedLazyImpl phone$delegate = RegexKt.lazy(new Dav$$ExternalSyntheticLambda0(3));
    /**
     * Incremented instead of set, so every bump is a new value and the state flow emits it.
     */
    public static final StateFlowImpl changed = FlowKt.MutableStateFlow(0);
    public static final ReadonlyStateFlow changes = new ReadonlyStateFlow(changed);

    @Override // android.app.Application
    public final void onCreate() {
        super.onCreate();
        instance = this;
        RegexKt.resources = getResources();
        SyncStatus.load(this);
        // Main-looper handler: observer callbacks and bump both run on the main thread, so these
        // increments never interleave.
        final Handler handler = new Handler(Looper.getMainLooper());
        // Counts calendar provider changes so observers can refresh.
        Runnable bump = new Runnable() {
            @Override // java.lang.Runnable
            public final void run() {
                StateFlowImpl stateFlowImpl = CalendarApp.changed;
                stateFlowImpl.updateState(null, Integer.valueOf(((Number) stateFlowImpl.getValue()).intValue() + 1));
            }
        };
        // A failure to register is caught so startup still completes; provider changes then never
        // bump the counter.
        try {
            // Debounces bursts of provider notifications into a single bump.
            ContentObserver observer = new ContentObserver(handler) {
                @Override // android.database.ContentObserver
                public final void onChange(boolean selfChange) {
                    handler.removeCallbacks(bump);
                    // Each change cancels the pending bump and reposts it. Changes at 0, 300 and
                    // 500 ms give one bump at 1100 ms.
                    handler.postDelayed(bump, 600L);
                }
            };
            // True also reports changes on URIs below the calendar content URI.
            getContentResolver().registerContentObserver(CalendarContract.CONTENT_URI, true, observer);
        } catch (Throwable e) {
            ResultKt.createFailure(e);
        }
    }
}

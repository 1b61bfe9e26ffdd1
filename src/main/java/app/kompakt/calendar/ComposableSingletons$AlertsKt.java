/*
 * Wraps the alert icon lambda once, when the class loads, in a ComposableLambdaImpl keyed by a
 * fixed integer.
 */
package app.kompakt.calendar;

import androidx.compose.runtime.internal.ComposableLambdaImpl;

public abstract class ComposableSingletons$AlertsKt {
    public static final ComposableLambdaImpl lambda_1;

    static {
        ComposableSingletons$AlertsKt$lambda_1$1 composableSingletons$AlertsKt$lambda$1$1 = ComposableSingletons$AlertsKt$lambda_1$1.INSTANCE;
        // Every reader gets this same wrapper, so the lambda is never rebuilt.
        lambda_1 = new ComposableLambdaImpl(-2014019150, composableSingletons$AlertsKt$lambda$1$1, false);
    }
}

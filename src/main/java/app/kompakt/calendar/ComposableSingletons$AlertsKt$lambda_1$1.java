/*
 * Stateless composable body, shared through the single INSTANCE, that draws Glyph.Calendar by
 * passing 64, 0L and the flags 54 and 4 to Doc.GlyphIcon_9IZ8Weo.
 */
package app.kompakt.calendar;

import androidx.compose.runtime.ComposerImpl;

import app.kompakt.calendar.ui.Doc;
import app.kompakt.calendar.ui.Glyph;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ComposableSingletons$AlertsKt$lambda_1$1 implements Function2 {
    public static final ComposableSingletons$AlertsKt$lambda_1$1 INSTANCE = new ComposableSingletons$AlertsKt$lambda_1$1();

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object composerArg, Object changedArg) {
        ComposerImpl composer = (ComposerImpl) composerArg;
        // The icon is drawn unless the low two bits of the changed flags equal 2 and the composer
        // is skipping; in that case the existing group is reused.
        if ((((Number) changedArg).intValue() & 3) != 2 || !composer.getSkipping()) {
            Doc.GlyphIcon_9IZ8Weo(Glyph.Calendar, 64, 0L, composer, 54, 4);
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}

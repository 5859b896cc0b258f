package de.eldatro.ui.components;

import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.automirrored.filled.ArrowBackKt;
import androidx.compose.material.icons.filled.TuneKt;
import androidx.compose.material3.IconKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import de.eldatro.ui.theme.DartsColors;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Shared composable lambdas used by the scoreboard components.
 */
public final class ComposableSingletons$SharedScoreboardComponentsKt {
    public static final ComposableSingletons$SharedScoreboardComponentsKt INSTANCE = new ComposableSingletons$SharedScoreboardComponentsKt();

    /**
     * Created once and held for the life of the class, so every caller gets the same lambda
     * instance. Its key matches the one passed to traceEventStart in the body.
     */
    private static Function2<Composer, Integer, Unit> lambda$1273818053 = (Function2) ComposableLambdaKt.composableLambdaInstance(1273818053,
            false,
            (Function2<Composer, Integer, Unit>) ComposableSingletons$SharedScoreboardComponentsKt::lambda_1273818053$lambda$0);

    private static Function2<Composer, Integer, Unit> _lambda$_1818849279 = (Function2) ComposableLambdaKt.composableLambdaInstance(-1818849279,
            false,
            (Function2<Composer, Integer, Unit>) ComposableSingletons$SharedScoreboardComponentsKt::lambda__1818849279$lambda$1);

    // Back arrow icon
    static final Unit lambda_1273818053$lambda$0(Composer $composer, int $changed) {
        ComposerKt.sourceInformation($composer, "C93@3921L218:SharedScoreboardComponents.kt#s96377");
        // The body runs unless the low two bits of $changed equal 2 and skipping is allowed, while
        // bit 0 forces it to run. A skipped call must still close its group via skipToGroupEnd.
        if ($composer.shouldExecute(($changed & 3) != 2, $changed & 1)) {
            // Tracing is optional, and start and end sit behind the same check so they always stay
            // paired.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(1273818053, $changed, -1,
                        "de.eldatro.ui.components.ComposableSingletons$SharedScoreboardComponentsKt.lambda$1273818053.<anonymous> (SharedScoreboardComponents.kt:93)");
            }
            IconKt.Icon_ww6aTOc(ArrowBackKt.getArrowBack(Icons.AutoMirrored.Filled.INSTANCE), "Back to Home", null,
                    DartsColors.INSTANCE.getTextPrimary_0d7_KjU(), $composer, 48, 4);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            $composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    // Settings (tune) icon
    static final Unit lambda__1818849279$lambda$1(Composer $composer, int $changed) {
        ComposerKt.sourceInformation($composer, "C199@8154L211:SharedScoreboardComponents.kt#s96377");
        if ($composer.shouldExecute(($changed & 3) != 2, $changed & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1818849279, $changed, -1,
                        "de.eldatro.ui.components.ComposableSingletons$SharedScoreboardComponentsKt.lambda$-1818849279.<anonymous> (SharedScoreboardComponents.kt:199)");
            }
            // The content description labels the icon for screen readers. The tint comes from the
            // shared theme text colour, as with the back arrow.
            IconKt.Icon_ww6aTOc(TuneKt.getTune(Icons.INSTANCE.getDefault()), "Keypad & View Settings", null,
                    DartsColors.INSTANCE.getTextPrimary_0d7_KjU(), $composer, 48, 4);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            $composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    public final Function2<Composer, Integer, Unit> getLambda$_1818849279$app() {
        return _lambda$_1818849279;
    }

    public final Function2<Composer, Integer, Unit> getLambda$1273818053$app() {
        return lambda$1273818053;
    }
}

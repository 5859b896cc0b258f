/*
 * Compose dialogs for an X01 darts match: entering a bull-out, asking how many darts a checkout
 * took, the choice once a leg or match is decided, editing a past visit or a shortcut value, and
 * correcting sets and legs by hand. None of them changes the match itself. Each reads an
 * X01MatchState, BullOutState, TurnThrow or prompt object and reports every choice through
 * callbacks, so the caller updates state and decides when to stop showing the dialog. The two
 * score editors share parseTurnScore, so Save is enabled only for values in 0..180 that
 * X01Checkouts does not flag as impossible. The sets and legs dialog keeps its own four counters
 * and hands all of them to onConfirm in one call.
 */
package de.eldatro.ui.x01

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import de.eldatro.domain.x01.BullOutHit
import de.eldatro.domain.x01.BullOutReason
import de.eldatro.domain.x01.BullOutState
import de.eldatro.domain.x01.TurnThrow
import de.eldatro.domain.x01.X01Checkouts
import de.eldatro.domain.x01.X01MatchState
import de.eldatro.ui.theme.DartsColors
import de.eldatro.vision.VisionSession

/** A typed turn score is valid when it lies in 0..180 and three darts can make it. */
private fun parseTurnScore(text: String): Int? =
    text.toIntOrNull()?.takeIf { it in 0..180 && !X01Checkouts.isImpossibleTurnScore(it) }

/**
 * Bull-out entered by hand: the active thrower's hit, the winner picked directly, a tie-break
 * round, swapping who throws first, undo, and the way home or to the camera setup.
 */
@Composable
fun BullOutDialog(
    state: X01MatchState,
    bullOutState: BullOutState,
    onSelectWinner: (Int) -> Unit,
    onBullHit: (BullOutHit) -> Unit,
    onTieReThrow: () -> Unit,
    onSwapFirstThrower: () -> Unit,
    onUndo: () -> Unit,
    onNavigateHome: () -> Unit,
    visionSession: VisionSession?,
    onOpenVisionSettings: () -> Unit,
) {
    // Players are addressed by index 0 or 1 throughout this dialog. The thrower indices, the
    // active index and the index passed to onSelectWinner are all looked up in this list.
    val names = listOf(state.config.player1Name, state.config.player2Name)
    val active = bullOutState.activeThrower
    // Suffix for the direct-winner buttons. At match start the chosen player throws first; after
    // the round limit the chosen player takes the leg. The when has no else branch, so any new
    // BullOutReason must be handled here and in the title before this compiles.
    val winLabel = when (bullOutState.reason) {
        BullOutReason.MatchStart -> "starts"
        BullOutReason.RoundLimitReached -> "wins leg"
    }
    // onDismissRequest does nothing and back-press and outside-tap dismissal are switched off. The
    // dialog therefore stays until the caller stops composing it after a result, Home or another
    // callback.
    AlertDialog(
        onDismissRequest = {},
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
        containerColor = DartsColors.surface,
        title = {
            Text(
                text = when (bullOutState.reason) {
                    BullOutReason.MatchStart -> "Bull-Out for first throw"
                    // With no dart limit in the config, the title falls back to 51, giving
                    // "51-dart tie-break Bull-Out".
                    BullOutReason.RoundLimitReached -> "${state.config.maxDartsPerLeg ?: 51}-dart tie-break Bull-Out"
                },
                color = DartsColors.clubYellow,
                fontWeight = FontWeight.Bold,
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The tie-break round counter starts at 1, which is also the value the swap and
                // undo rules below test against.
                Text("Round ${bullOutState.tieBreakRound}", color = DartsColors.textSecondary)
                // Both players are listed in this round's throwing order, each with the label of
                // their recorded hit, or a dash before they have thrown. The player whose turn it
                // is is highlighted in yellow.
                listOf(bullOutState.currentRoundFirstThrower, bullOutState.currentRoundSecondThrower).forEach { idx ->
                    Text(
                        text = "${names[idx]}: ${bullOutState.hitForPlayer(idx)?.label ?: "–"}",
                        color = if (idx == active) DartsColors.clubYellow else DartsColors.textPrimary,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                // While activeThrower is set, someone still has to throw, and only that player's
                // three hit buttons are offered. When nobody is left to throw and no winner is
                // pending, the round ended level, so the tie-break button is the only way forward
                // besides picking a winner by hand.
                if (active != null) {
                    Text("${names[active]} throws", color = DartsColors.textPrimary, fontWeight = FontWeight.Bold)
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        listOf(BullOutHit.Bull50, BullOutHit.SingleBull25, BullOutHit.Outside).forEach { hit ->
                            Button(onClick = { onBullHit(hit) }) { Text(hit.label) }
                        }
                    }
                } else if (bullOutState.pendingWinner == null) {
                    // Both darts outside without measured distances stay on the board as a tie.
                    OutlinedButton(onClick = onTieReThrow) { Text("Tie-break round") }
                }
                // The direct-winner buttons are drawn in every state, so the user can always
                // override what the recorded hits decide.
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    names.forEachIndexed { idx, name ->
                        OutlinedButton(onClick = { onSelectWinner(idx) }) { Text("$name $winLabel") }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The first thrower can be swapped only before the first dart of round 1 is
                    // recorded, so an order already under way is never changed.
                    if (bullOutState.tieBreakRound == 1 && bullOutState.firstThrowerHit == null) {
                        TextButton(onClick = onSwapFirstThrower) { Text("Swap first thrower") }
                    }
                    // Undo appears only when there is something to take back: a recorded first
                    // hit, a tie-break round beyond the first, or any bull-out caused by the round
                    // limit.
                    if (bullOutState.firstThrowerHit != null || bullOutState.tieBreakRound > 1 ||
                        bullOutState.reason == BullOutReason.RoundLimitReached
                    ) {
                        TextButton(onClick = onUndo) { Text("Undo") }
                    }
                }
            }
        },
        confirmButton = {
            if (visionSession != null) {
                // The camera setup entry needs a vision session. Home, in the dismiss slot, is
                // always shown.
                TextButton(onClick = onOpenVisionSettings) { Text("Camera setup") }
            }
        },
        dismissButton = {
            TextButton(onClick = onNavigateHome) { Text("Home") }
        },
    )
}

/** Asks with how many darts the checkout was thrown, from the fewest possible up to three. */
@Composable
fun CheckoutDartsDialog(
    pendingCheckout: PendingCheckoutPrompt,
    onConfirmDarts: (Int) -> Unit,
    onDismiss: () -> Unit,
) {
    // A back press or an outside tap calls onDismiss, the same as Cancel.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = DartsColors.surface,
        title = { Text("Checkout ${pendingCheckout.score}", color = DartsColors.checkoutGreenBright, fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("How many darts did the checkout take?", color = DartsColors.textPrimary)
                // One button per dart count from minDarts to maxDarts inclusive. For example,
                // minDarts 2 and maxDarts 3 give "2 Darts" and "3 Darts". If minDarts is greater
                // than maxDarts the range is empty, and only Cancel is left.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    (pendingCheckout.minDarts..pendingCheckout.maxDarts).forEach { darts ->
                        Button(onClick = { onConfirmDarts(darts) }) {
                            Text(if (darts == 1) "1 Dart" else "$darts Darts")
                        }
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

/** Shown once a leg or the match is decided: undo, next leg or restart, or back home. */
@Composable
fun LegOrMatchCompletedDialog(
    state: X01MatchState,
    onUndoLast: () -> Unit,
    onPlayNewLeg: () -> Unit,
    onCloseReturnHome: () -> Unit,
    onRestartMatchOnly: () -> Unit,
) {
    val names = listOf(state.config.player1Name, state.config.player2Name)
    val matchWinner = state.matchWinner
    // A match winner takes precedence over the leg winner. Both may be null, which produces the
    // generic "Leg completed" title below.
    val winner = matchWinner ?: state.legWinner
    // Sets mode shows sets won. Otherwise it shows the leg totals over the whole match, e.g. "Legs
    // 3 : 1".
    val score = if (state.config.isSetsMode) "Sets ${state.setsWon[0]} : ${state.setsWon[1]}"
    else "Legs ${state.totalLegsWon[0]} : ${state.totalLegsWon[1]}"
    // Like the bull-out dialog, this one ignores back presses and outside taps and can only be
    // left through its buttons.
    AlertDialog(
        onDismissRequest = {},
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
        containerColor = DartsColors.surface,
        title = {
            Text(
                text = when {
                    winner == null -> "Leg completed"
                    // winner is not null on this branch. A present match winner means the match is
                    // decided, not just the leg.
                    matchWinner != null -> "${names[winner]} wins the match!"
                    else -> "${names[winner]} wins the leg!"
                },
                color = DartsColors.clubYellow,
                fontWeight = FontWeight.Bold,
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(score, color = DartsColors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                // Extra line shown when the leg ended through a bull-out rather than a checkout.
                if (state.legWonByBullOut) Text("Leg decided by Bull-Out", color = DartsColors.textSecondary)
                Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The next step depends on the match winner. Without one, only a new leg is
                    // offered; once the match is won, only a full restart is offered.
                    if (matchWinner == null) {
                        Button(onClick = onPlayNewLeg, modifier = Modifier.fillMaxWidth()) { Text("Play New Leg") }
                    } else {
                        Button(onClick = onRestartMatchOnly, modifier = Modifier.fillMaxWidth()) { Text("Restart Match") }
                    }
                    // Undoing the last visit is offered in both cases, so even a match-deciding
                    // visit can be taken back.
                    OutlinedButton(onClick = onUndoLast, modifier = Modifier.fillMaxWidth()) { Text("Undo Last Visit") }
                    OutlinedButton(
                        onClick = onCloseReturnHome,
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = DartsColors.bustRed),
                    ) { Text("Close & Return Home") }
                }
            }
        },
        confirmButton = {},
    )
}

/** Edits the score of a visit already on the chalkboard. */
@Composable
fun EditThrowDialog(
    pendingEdit: TurnThrow,
    playerName: String,
    onConfirm: (Long, Int) -> Unit,
    onDismiss: () -> Unit,
) {
    // The text is keyed on the visit id. Opening the dialog for another visit resets the field to
    // that visit's raw score, while recompositions for the same visit keep what the user typed.
    var text by remember(pendingEdit.id) { mutableStateOf(pendingEdit.rawScored.toString()) }
    // This is recomputed on every recomposition. A null result both marks the field as an error
    // and disables Save, so onConfirm only ever receives a parsed, valid score.
    val newScore = parseTurnScore(text)
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = DartsColors.surface,
        title = { Text("Edit visit of $playerName", color = DartsColors.clubYellow, fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The old score and the remaining total before the visit are shown so the user can
                // judge the correction.
                Text("Was ${pendingEdit.rawScored}, ${pendingEdit.remainingBefore} left before", color = DartsColors.textSecondary)
                // onValueChange keeps only digits and at most three of them. parseTurnScore
                // therefore sees either no number at all or one from 0 to 999, and anything above
                // 180 is rejected there.
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it.filter(Char::isDigit).take(3) },
                    label = { Text("Score") },
                    isError = newScore == null,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
            }
        },
        confirmButton = {
            Button(onClick = { newScore?.let { onConfirm(pendingEdit.id, it) } }, enabled = newScore != null) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

/** Sets the value of one shortcut button. */
@Composable
fun EditShortcutDialog(
    currentScore: Int,
    onConfirm: (Int) -> Unit,
    onDismiss: () -> Unit,
) {
    // Keyed on currentScore, so opening the dialog for a shortcut with a different value resets
    // the field. Save passes the parsed Int, never the raw text.
    var text by remember(currentScore) { mutableStateOf(currentScore.toString()) }
    val newScore = parseTurnScore(text)
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = DartsColors.surface,
        title = { Text("Edit shortcut", color = DartsColors.clubYellow, fontWeight = FontWeight.Bold) },
        text = {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it.filter(Char::isDigit).take(3) },
                label = { Text("Shortcut score") },
                isError = newScore == null,
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
        },
        confirmButton = {
            Button(onClick = { newScore?.let(onConfirm) }, enabled = newScore != null) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

/** Corrects sets and legs by hand; sets are offered only in sets mode. */
@Composable
fun AdjustSetsLegsDialog(
    state: X01MatchState,
    onConfirm: (Int, Int, Int, Int) -> Unit,
    onDismiss: () -> Unit,
) {
    // The four counters are seeded from the state once and then owned by the dialog. remember has
    // no key, so a match state change while the dialog is open does not reseed them.
    var p1Sets by remember { mutableIntStateOf(state.setsWon[0]) }
    var p2Sets by remember { mutableIntStateOf(state.setsWon[1]) }
    // The legs seeded here are those won in the current set, not the match totals that the
    // completion dialog shows.
    var p1Legs by remember { mutableIntStateOf(state.legsWonInCurrentSet[0]) }
    var p2Legs by remember { mutableIntStateOf(state.legsWonInCurrentSet[1]) }
    val p1 = state.config.player1Name
    val p2 = state.config.player2Name
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = DartsColors.surface,
        title = { Text("Correct sets / legs", color = DartsColors.clubYellow, fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Set steppers appear only in sets mode. onConfirm still always receives all four
                // values, with the set counts unchanged when they were hidden.
                if (state.config.isSetsMode) {
                    CountStepper("$p1 sets", p1Sets) { p1Sets = it }
                    CountStepper("$p2 sets", p2Sets) { p2Sets = it }
                }
                CountStepper("$p1 legs", p1Legs) { p1Legs = it }
                CountStepper("$p2 legs", p2Legs) { p2Legs = it }
            }
        },
        confirmButton = { Button(onClick = { onConfirm(p1Sets, p2Sets, p1Legs, p2Legs) }) { Text("Save") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

/**
 * One labelled counter row whose value belongs to the caller, who gets every new value through
 * onChange. The minus button clamps at 0, so a count of 0 stays 0. The plus button has no upper
 * bound. The content descriptions repeat the label, so screen readers can tell the buttons of the
 * different rows apart.
 */
@Composable
private fun CountStepper(label: String, value: Int, onChange: (Int) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = DartsColors.textPrimary, modifier = Modifier.width(140.dp))
        TextButton(
            onClick = { onChange((value - 1).coerceAtLeast(0)) },
            modifier = Modifier.semantics { contentDescription = "Decrease $label" },
        ) { Text("−") }
        Text("$value", color = DartsColors.clubYellow, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        TextButton(
            onClick = { onChange(value + 1) },
            modifier = Modifier.semantics { contentDescription = "Increase $label" },
        ) { Text("+") }
    }
}

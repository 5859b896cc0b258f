/*
 * Draws the X01 screen's bottom input area in Compose and sends every key press to X01ViewModel,
 * reading back all it shows: mode, typed score, darts of the visit and which keys are enabled. The
 * entry composable either hands the whole area to the auto-scoring panel or builds a header row
 * and, while the keypad is visible, the turn numpad or the per-dart keypad below it. Sizes come
 * from isTablet and isCompactLandscape once, as a gap and a base font size passed down, and every
 * key is a KeyButton, so enabled, selected and long-press handling live in one place. No state is
 * kept here; each press changes the view model and the next composition shows the result.
 */
package de.eldatro.ui.x01

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.eldatro.domain.x01.KeypadMode
import de.eldatro.ui.theme.DartsColors
import de.eldatro.vision.VisionSession

/**
 * Input area of the X01 screen. The keypad mode picks the auto-scoring panel, the turn numpad
 * (typed total or "left" score, shortcuts, quick checkout) or the per-dart keypad. A header row
 * switches the mode, undoes and hides or shows the keys.
 */
@Composable
fun X01BottomInputSection(
    viewModel: X01ViewModel,
    visionSession: VisionSession?,
    isTablet: Boolean,
    isLandscape: Boolean,
    isCompactLandscape: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // In auto-scoring mode only the panel is drawn, with the caller's modifier; the return skips
    // the header row and every key below.
    if (viewModel.keypadMode == KeypadMode.AutoScoring) {
        X01AutoScoringPanel(
            viewModel = viewModel,
            visionSession = visionSession,
            isTablet = isTablet,
            isLandscape = isLandscape,
            modifier = modifier,
        )
        return
    }
    // isTablet is checked before isCompactLandscape, so a tablet in compact landscape still gets
    // 6.dp and 22.sp. A plain phone gets 4.dp and 17.sp, and every key font below is a fraction of
    // this: the mode label at 0.6 is 10.2.sp there.
    val gap = if (isTablet) 6.dp else if (isCompactLandscape) 3.dp else 4.dp
    val fontSize = if (isTablet) 22.sp else if (isCompactLandscape) 14.sp else 17.sp

    // The horizontal padding is twice the gap, 8.dp on a phone, and the vertical padding equals
    // it.
    Column(
        modifier = modifier
            .background(DartsColors.surfaceDim)
            .padding(horizontal = gap * 2, vertical = gap),
        verticalArrangement = Arrangement.spacedBy(gap),
    ) {
        // The weights 1.2, 1.2, 0.8 and 0.8 add up to 4. The mode button and the score or slots
        // take 30% of the width each, and Undo and the keypad toggle take 20% each.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(if (isTablet) 44.dp else if (isCompactLandscape) 30.dp else 36.dp),
            horizontalArrangement = Arrangement.spacedBy(gap),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The view model is told whether vision is on; a null session counts as off, since `==
            // true` turns null into false.
            KeyButton(
                label = "Mode: ${viewModel.keypadMode.displayName}",
                onClick = { viewModel.toggleKeypadMode(visionEnabled = visionSession?.isEnabled == true) },
                fontSize = fontSize * 0.6f,
                color = DartsColors.actionButton,
                modifier = Modifier.weight(1.2f).fillMaxHeight(),
            )
            // In the turn numpad the header shows the typed score, with an en dash while nothing
            // is typed; any other mode shows the dart slots instead.
            if (viewModel.keypadMode == KeypadMode.TurnNumpad) {
                Text(
                    text = "Score: ${viewModel.typedScoreText.ifEmpty { "–" }}",
                    color = DartsColors.clubYellow,
                    fontSize = fontSize,
                    fontWeight = FontWeight.Black,
                    maxLines = 1,
                    modifier = Modifier.weight(1.2f).padding(horizontal = gap),
                )
            } else {
                SingleDartSlots(viewModel, fontSize * 0.8f, gap, Modifier.weight(1.2f).fillMaxHeight())
            }
            // Undo is greyed out and unclickable whenever canUndoCurrentState is false.
            KeyButton(
                label = "Undo",
                onClick = { viewModel.onUndo() },
                enabled = viewModel.canUndoCurrentState,
                fontSize = fontSize * 0.7f,
                color = DartsColors.actionButton,
                modifier = Modifier.weight(0.8f).fillMaxHeight(),
            )
            // The label names the action a tap performs, the opposite of the current visibility.
            KeyButton(
                label = if (viewModel.keyboardVisible) "Hide keypad" else "Show keypad",
                onClick = { viewModel.toggleKeyboardVisible() },
                fontSize = fontSize * 0.6f,
                color = DartsColors.actionButton,
                modifier = Modifier.weight(0.8f).fillMaxHeight(),
            )
        }

        // With the keys hidden, the column holds only the header row. Otherwise weight(1f) gives
        // the keys all the height left below the header and gap.
        if (viewModel.keyboardVisible) {
            val keysModifier = Modifier
                .fillMaxWidth()
                .weight(1f)
            // Only SingleDart gets the per-dart keypad; every other mode that reaches this point
            // gets the turn numpad.
            if (viewModel.keypadMode == KeypadMode.SingleDart) {
                SingleDartKeypad(viewModel, fontSize, gap, keysModifier)
            } else {
                TurnNumpad(viewModel, isTablet, fontSize, gap, keysModifier)
            }
        }
    }
}

/** Shortcut columns, the digit keys with DEL/Left/OK, and the quick checkout row below. */
@Composable
private fun TurnNumpad(
    viewModel: X01ViewModel,
    isTablet: Boolean,
    fontSize: TextUnit,
    gap: Dp,
    modifier: Modifier,
) {
    val columns = viewModel.effectiveShortcutColumns(isTablet)
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(gap)) {
        // The top row has weight 4 and the checkout row weight 1, so the checkout keys get a fifth
        // of the keypad height. Across the row, each shortcut column weighs 1, the digits 3 and
        // the action column 1: with two shortcut columns the digits take half the width.
        Row(
            modifier = Modifier.fillMaxWidth().weight(4f),
            horizontalArrangement = Arrangement.spacedBy(gap),
        ) {
            // Shortcuts fill column by column, four per column; a long press edits the value.
            repeat(columns) { col ->
                Column(
                    modifier = Modifier.weight(1f).fillMaxHeight(),
                    verticalArrangement = Arrangement.spacedBy(gap),
                ) {
                    // Column col holds shortcut indices col*4 to col*4+3, so column 0 shows values
                    // 0 to 3 and column 1 shows 4 to 7.
                    repeat(4) { row ->
                        val index = col * 4 + row
                        // An index past the end of shortcutValues gives null and no key. The keys
                        // left in that column then share its height, so with six values column 1
                        // shows two keys of half height.
                        val value = viewModel.shortcutValues.getOrNull(index)
                        if (value != null) {
                            // The long press passes the index rather than the value, so the editor
                            // works on the position in the list.
                            KeyButton(
                                label = value.toString(),
                                onClick = { viewModel.onShortcutPressed(value) },
                                onLongClick = { viewModel.onOpenShortcutEditor(index) },
                                fontSize = fontSize * 0.85f,
                                color = DartsColors.shortcutButton,
                                contentColor = DartsColors.clubYellow,
                                modifier = Modifier.fillMaxWidth().weight(1f),
                            )
                        }
                    }
                }
            }
            Column(
                modifier = Modifier.weight(3f).fillMaxHeight(),
                verticalArrangement = Arrangement.spacedBy(gap),
            ) {
                // The last row holds only 0, so its single key spans the full width of the digit
                // block.
                listOf(listOf(1, 2, 3), listOf(4, 5, 6), listOf(7, 8, 9), listOf(0)).forEach { digits ->
                    Row(
                        modifier = Modifier.fillMaxWidth().weight(1f),
                        horizontalArrangement = Arrangement.spacedBy(gap),
                    ) {
                        digits.forEach { digit ->
                            KeyButton(
                                label = digit.toString(),
                                onClick = { viewModel.onDigitPressed(digit) },
                                enabled = viewModel.canAppendDigit(digit),
                                fontSize = fontSize,
                                modifier = Modifier.weight(1f).fillMaxHeight(),
                            )
                        }
                    }
                }
            }
            // DEL and Left have weight 1 and OK weight 2, so OK fills half the column height.
            Column(
                modifier = Modifier.weight(1f).fillMaxHeight(),
                verticalArrangement = Arrangement.spacedBy(gap),
            ) {
                KeyButton(
                    label = "DEL",
                    onClick = { viewModel.onBackspacePressed() },
                    enabled = viewModel.typedScoreText.isNotEmpty(),
                    fontSize = fontSize * 0.7f,
                    color = DartsColors.actionButton,
                    modifier = Modifier.fillMaxWidth().weight(1f),
                )
                KeyButton(
                    label = "Left",
                    onClick = { viewModel.onSubmitLeftScore() },
                    enabled = viewModel.canSubmitLeftScore,
                    fontSize = fontSize * 0.7f,
                    color = DartsColors.actionButton,
                    modifier = Modifier.fillMaxWidth().weight(1f),
                )
                KeyButton(
                    label = "OK",
                    onClick = { viewModel.onSubmitTypedScore() },
                    enabled = viewModel.canSubmitTypedScore,
                    fontSize = fontSize,
                    color = DartsColors.submitButton,
                    contentColor = DartsColors.onPrimary,
                    modifier = Modifier.fillMaxWidth().weight(2f),
                )
            }
        }
        // Each button passes its dart count, 1, 2 or 3, and is enabled per count, so a checkout
        // can allow "2-Dart Out" but not "1-Dart Out".
        Row(
            modifier = Modifier.fillMaxWidth().weight(1f),
            horizontalArrangement = Arrangement.spacedBy(gap),
        ) {
            (1..3).forEach { darts ->
                KeyButton(
                    label = "$darts-Dart Out",
                    onClick = { viewModel.onQuickCheckoutWithDarts(darts) },
                    enabled = viewModel.canQuickCheckoutWithDarts(darts),
                    fontSize = fontSize * 0.65f,
                    color = DartsColors.checkoutContainer,
                    contentColor = DartsColors.checkoutGreenBright,
                    modifier = Modifier.weight(1f).fillMaxHeight(),
                )
            }
        }
    }
}

/** The three darts of the visit; the slot the next key fills is outlined. */
@Composable
private fun SingleDartSlots(viewModel: X01ViewModel, fontSize: TextUnit, gap: Dp, modifier: Modifier) {
    Row(modifier = modifier, horizontalArrangement = Arrangement.spacedBy(gap)) {
        // There is one equal-width slot per entry of singleDarts; the slot whose index equals
        // activeSingleDartSlot gets the yellow border.
        viewModel.singleDarts.forEachIndexed { slot, dart ->
            val active = slot == viewModel.activeSingleDartSlot
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(8.dp))
                    .background(DartsColors.surface)
                    .border(1.dp, if (active) DartsColors.clubYellow else DartsColors.borderSubtle, RoundedCornerShape(8.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // An empty slot shows a placeholder numbered from 1, muted and at 0.6 of the font,
                // so "Dart 1" marks index 0.
                Text(
                    text = dart?.label ?: "Dart ${slot + 1}",
                    color = if (dart != null) DartsColors.textPrimary else DartsColors.textMuted,
                    fontSize = if (dart != null) fontSize else fontSize * 0.6f,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                )
            }
        }
    }
}

/** Single/Double/Treble for the current slot, sectors 1-20, Bull, Miss, DEL and Submit. */
@Composable
private fun SingleDartKeypad(viewModel: X01ViewModel, fontSize: TextUnit, gap: Dp, modifier: Modifier) {
    // The slot is kept between 0 and 2, so a value above 2 reads and changes slot 2.
    // singleMultipliers is then indexed with at most 2.
    val slot = viewModel.activeSingleDartSlot.coerceIn(0, 2)
    val multiplier = viewModel.singleMultipliers[slot]
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(gap)) {
        KeyRow(gap) {
            // Single passes the slot's current multiplier instead of 1. With Treble active,
            // tapping Single calls toggle(slot, 3), the same call as tapping Treble again. The key
            // whose value equals the current multiplier gets the selected border.
            listOf(1 to "Single", 2 to "Double", 3 to "Treble").forEach { (mult, label) ->
                KeyButton(
                    label = label,
                    // Pressing the active multiplier again returns the slot to single.
                    onClick = { viewModel.toggleSingleMultiplier(slot, if (mult == 1) multiplier else mult) },
                    selected = multiplier == mult,
                    fontSize = fontSize * 0.7f,
                    color = DartsColors.actionButton,
                    modifier = Modifier.weight(1f).fillMaxHeight(),
                )
            }
        }
        (0 until 4).forEach { row ->
            KeyRow(gap) {
                (1..5).forEach { col ->
                    val sector = row * 5 + col
                    // row*5+col numbers the four rows 1–5, 6–10, 11–15 and 16–20, left to right.
                    KeyButton(
                        label = sector.toString(),
                        onClick = { viewModel.onSingleDartSectorPressed(sector) },
                        fontSize = fontSize,
                        modifier = Modifier.weight(1f).fillMaxHeight(),
                    )
                }
            }
        }
        KeyRow(gap) {
            // Bull and Miss use the same call as the sector keys, with 25 and 0 as their sector
            // values.
            KeyButton(
                label = "Bull",
                onClick = { viewModel.onSingleDartSectorPressed(25) },
                fontSize = fontSize * 0.8f,
                contentColor = DartsColors.checkoutGreenBright,
                modifier = Modifier.weight(1f).fillMaxHeight(),
            )
            KeyButton(
                label = "Miss",
                onClick = { viewModel.onSingleDartSectorPressed(0) },
                fontSize = fontSize * 0.8f,
                contentColor = DartsColors.bustRed,
                modifier = Modifier.weight(1f).fillMaxHeight(),
            )
            // DEL is enabled as long as at least one slot holds a dart.
            KeyButton(
                label = "DEL",
                onClick = { viewModel.onSingleDartBackspace() },
                enabled = viewModel.singleDarts.any { it != null },
                fontSize = fontSize * 0.7f,
                color = DartsColors.actionButton,
                modifier = Modifier.weight(1f).fillMaxHeight(),
            )
            // Submit has no enabled flag, so it is always clickable, even with no dart entered.
            // Its weight 2 gives it 2/5 of the row's width.
            KeyButton(
                label = "Submit",
                onClick = { viewModel.onSubmitSingleDartsEarly() },
                fontSize = fontSize * 0.7f,
                color = DartsColors.submitButton,
                contentColor = DartsColors.onPrimary,
                modifier = Modifier.weight(2f).fillMaxHeight(),
            )
        }
    }
}

/**
 * KeyRow extends ColumnScope so each row can take weight(1f). The per-dart keypad's six rows
 * (multipliers, four sector rows, bottom row) therefore split its height evenly.
 */
@Composable
private fun androidx.compose.foundation.layout.ColumnScope.KeyRow(gap: Dp, content: @Composable RowScope.() -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().weight(1f),
        horizontalArrangement = Arrangement.spacedBy(gap),
        content = content,
    )
}

/** Flat keypad key; its label is its text, so it is found and clicked by that text. */
@Composable
private fun KeyButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    selected: Boolean = false,
    onLongClick: (() -> Unit)? = null,
    fontSize: TextUnit = 18.sp,
    color: Color = DartsColors.keypadButton,
    contentColor: Color = DartsColors.textPrimary,
) {
    // One shape serves the clip and the border, so the fill and the outline round alike.
    val shape = RoundedCornerShape(8.dp)
    // A disabled key draws its fill and text at 40% alpha and gets no click or long click.
    // Role.Button marks the key as a button in the semantics. With onLongClick null, a long press
    // does nothing.
    Box(
        modifier = modifier
            .clip(shape)
            .background(if (enabled) color else color.copy(alpha = 0.4f))
            .border(1.dp, if (selected) DartsColors.clubYellow else DartsColors.borderSubtle, shape)
            .combinedClickable(enabled = enabled, role = Role.Button, onLongClick = onLongClick, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The label is kept to a single line; the small font factors callers pass are what keep
        // longer labels like "Hide keypad" in the key.
        Text(
            text = label,
            color = if (enabled) contentColor else contentColor.copy(alpha = 0.4f),
            fontSize = fontSize,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
    }
}

/*
 * A modal bottom sheet of in-match settings, driven mostly by X01ViewModel. It reads the keypad
 * mode, shortcut column count and switch values from the view model and sends each change straight
 * back through its select or update calls. Optional collaborators decide what appears: the TV
 * presentation switch needs a TvPresentationManager, the camera setup button needs a
 * VisionSession, and auto-scoring can only be chosen while that session is enabled. Buttons that
 * lead to another screen close the sheet first. Restart closes it after its callback, and Clear
 * leaves closing to the caller.
 */
package de.eldatro.ui.x01

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.eldatro.domain.x01.KeypadMode
import de.eldatro.ui.theme.DartsColors
import de.eldatro.ui.tv.TvPresentationManager
import de.eldatro.vision.VisionSession

/**
 * In-match settings: keypad mode, shortcut columns, checkout and stat switches, the TV
 * presentation and its preview, the camera setup, and restarting or clearing the match.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun X01SettingsBottomSheet(
    viewModel: X01ViewModel,
    isTablet: Boolean,
    onRestartMatch: () -> Unit,
    onClearMatch: () -> Unit,
    onDismiss: () -> Unit,
    visionSession: VisionSession?,
    tvPresentationManager: TvPresentationManager?,
    onOpenVisionSetupSheet: () -> Unit,
) {
    // A missing session and a disabled one are treated alike here.
    val visionEnabled = visionSession?.isEnabled == true
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = DartsColors.surface,
    ) {
        // The content scrolls because the sheet opens fully expanded and the rows may not fit on a
        // small screen. Tablets get wider side padding.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = if (isTablet) 24.dp else 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("Match settings", color = DartsColors.clubYellow, fontWeight = FontWeight.Bold)

            Text("Keypad mode", color = DartsColors.textSecondary)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // One button per KeypadMode entry, highlighted when selected. Auto-scoring is
                // disabled without enabled vision, but it stays enabled while already selected, so
                // the current mode never shows greyed out. Every other mode is always selectable.
                KeypadMode.entries.forEach { mode ->
                    val selected = viewModel.keypadMode == mode
                    // Auto-scoring needs the cameras, as in the view model's mode cycle.
                    OutlinedButton(
                        onClick = { viewModel.selectKeypadMode(mode) },
                        enabled = mode != KeypadMode.AutoScoring || visionEnabled || selected,
                        colors = ButtonDefaults.outlinedButtonColors(
                            containerColor = if (selected) DartsColors.primaryContainer else DartsColors.surface,
                            contentColor = if (selected) DartsColors.clubYellow else DartsColors.textPrimary,
                        ),
                    ) { Text(mode.displayName) }
                }
            }

            // The view model resolves the effective count for this form factor. The buttons below
            // step it by one within 0..4 on tablets and 0..2 on phones. For example, a phone at 2
            // columns can only go down, and at 0 it can only go up.
            val columns = viewModel.effectiveShortcutColumns(isTablet)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Shortcut columns: $columns", color = DartsColors.textPrimary, modifier = Modifier.weight(1f))
                TextButton(onClick = { viewModel.updateShortcutColumns(columns - 1) }, enabled = columns > 0) {
                    Text("Fewer columns")
                }
                TextButton(onClick = { viewModel.updateShortcutColumns(columns + 1) }, enabled = columns < (if (isTablet) 4 else 2)) {
                    Text("More columns")
                }
            }

            HorizontalDivider(color = DartsColors.borderSubtle)
            // Each switch reads a view model property and passes the new value to its update
            // method through a function reference.
            SettingsSwitchRow("Show checkouts", viewModel.showCheckouts, viewModel::updateShowCheckouts)
            SettingsSwitchRow("Deduct live darts", viewModel.deductLiveDarts, viewModel::updateDeductLiveDarts)
            SettingsSwitchRow("80+ stat", viewModel.show80PlusStat, viewModel::updateShow80PlusStat)

            if (tvPresentationManager != null) {
                HorizontalDivider(color = DartsColors.borderSubtle)
                // The Boolean from the switch is ignored. The manager toggles its own flag, so the
                // next value shown comes from the manager's state, not from the click.
                SettingsSwitchRow("TV presentation", tvPresentationManager.tvPresentationEnabled) {
                    tvPresentationManager.toggleTvPresentationEnabled()
                }
            }
            // The sheet is dismissed before the view model opens the preview dialog. This button
            // is shown even without a TV presentation manager.
            OutlinedButton(onClick = { onDismiss(); viewModel.openTvPreviewDialog() }, modifier = Modifier.fillMaxWidth()) {
                Text("TV preview")
            }
            if (visionSession != null) {
                // Same order as the preview: close the sheet, then open the camera setup sheet, so
                // the two sheets are never shown together.
                OutlinedButton(onClick = { onDismiss(); onOpenVisionSetupSheet() }, modifier = Modifier.fillMaxWidth()) {
                    Text("Camera setup")
                }
            }

            HorizontalDivider(color = DartsColors.borderSubtle)
            // Restart runs the caller's callback and then closes the sheet.
            Button(
                onClick = { onRestartMatch(); onDismiss() },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = DartsColors.clubBlue, contentColor = DartsColors.textPrimary),
            ) { Text("Restart match") }
            // Clear only calls onClearMatch. Whether the sheet closes afterwards is up to the
            // caller.
            Button(
                onClick = onClearMatch,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = DartsColors.bustRed, contentColor = DartsColors.textPrimary),
            ) { Text("Clear match") }
        }
    }
}

/** A label with a switch; the whole row toggles, so a click on the label flips it. */
@Composable
private fun SettingsSwitchRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // toggleable on the whole row, with Role.Switch, gives one click target and one accessibility
    // node. The Switch below has a null onCheckedChange, so it only shows the state and takes no
    // clicks of its own.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = DartsColors.textPrimary, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null)
    }
}

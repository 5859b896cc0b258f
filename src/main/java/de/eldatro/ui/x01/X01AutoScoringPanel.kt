/*
 * Renders the lower control panel of an X01 auto-scoring screen: a row of dart slots read from
 * X01ViewModel, followed by either a per-dart correction picker or the normal controls. The normal
 * controls are an undo/next/camera action row and, in landscape, a live mini dartboard. State is
 * read from the view model and user actions go back through its methods. VisionSession supplies
 * the camera status shown in the action row and is reset after a turn is submitted.
 * VisitCalloutStrip only forwards its arguments to SharedCalloutBanner.
 */
package de.eldatro.ui.x01

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obveno.vision.protocol.BoardStatus

import de.eldatro.domain.x01.VisitCallout
import de.eldatro.ui.components.SharedCalloutBanner
import de.eldatro.ui.components.SharedDartSlotsRow
import de.eldatro.ui.theme.DartsColors
import de.eldatro.ui.tv.TvDartboardView
import de.eldatro.vision.VisionSession

@Composable
fun X01AutoScoringPanel(
    viewModel: X01ViewModel,
    visionSession: VisionSession?,
    isTablet: Boolean,
    isLandscape: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // These are copied into local vals. That lets the null check on correctingSlot smart-cast it
    // to Int for indexing and for the picker lambdas, which all use this one value.
    val canUndo = viewModel.canUndoCurrentState
    val correctingSlot = viewModel.correctingDartSlot
    val liveDisplay = viewModel.liveScoreDisplay

    // Every size table checks isTablet first, so a tablet in landscape still gets the tablet value
    // (98.dp here). Phones get 64.dp in landscape and 72.dp in portrait.
    val dartRowHeight = if (isTablet) {
        98.dp
    } else if (isLandscape) {
        64.dp
    } else {
        72.dp
    }
    // Phones get 8.dp in both orientations. Only tablets differ, at 14.dp.
    val panelHorizontalPadding = if (isTablet) {
        14.dp
    } else if (isLandscape) {
        8.dp
    } else {
        8.dp
    }
    val panelVerticalPadding = if (isTablet) {
        12.dp
    } else if (isLandscape) {
        6.dp
    } else {
        8.dp
    }
    val panelSpacing = if (isTablet) {
        10.dp
    } else if (isLandscape) {
        6.dp
    } else {
        8.dp
    }

    // Children with weight(1f) share whatever height remains after the fixed-height dart row, the
    // action row and the spacedBy gaps.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(DartsColors.surfaceDim)
            .padding(horizontal = panelHorizontalPadding, vertical = panelVerticalPadding),
        verticalArrangement = Arrangement.spacedBy(panelSpacing),
    ) {
        // A bust visit shows a total of 0 instead of the points thrown. For example, a visit that
        // scored 60 and busted displays 0. Tapping a slot selects it for correction, and clearing
        // a slot removes that dart from the view model.
        SharedDartSlotsRow(
            darts = viewModel.singleDarts,
            visitTotal = if (liveDisplay.isVisitBust) 0 else liveDisplay.activeVisitScored,
            isVisitBust = liveDisplay.isVisitBust,
            isVisitCheckout = liveDisplay.isVisitCheckout,
            activeCallout = viewModel.activeCallout,
            manualOverrides = viewModel.manualDartOverrides,
            correctingSlot = correctingSlot,
            isTablet = isTablet,
            isLandscape = isLandscape,
            isInteractive = true,
            onSelectSlot = viewModel::selectDartSlotForCorrection,
            onClearSlot = viewModel::removeDartAtSlot,
            modifier = Modifier
                .fillMaxWidth()
                .height(dartRowHeight),
        )

        // While a slot is being corrected, the picker replaces both the action row and the mini
        // dartboard. singleDarts is indexed directly, so correctingSlot must be a valid index into
        // it.
        if (correctingSlot != null) {
            // Each action lambda closes over correctingSlot, so sector, miss and clear edits all
            // target the slot being corrected. isCompactLandscape is true only for a phone in
            // landscape.
            FastDartCorrectionPicker(
                slotIndex = correctingSlot,
                currentDart = viewModel.singleDarts[correctingSlot],
                activeMultiplier = viewModel.correctionMultiplier,
                isTablet = isTablet,
                isCompactLandscape = isLandscape && !isTablet,
                onApplyDart = { dart -> viewModel.applyDartCorrection(correctingSlot, dart) },
                onApplySector = { sector -> viewModel.applySectorCorrection(correctingSlot, sector) },
                onSetMultiplier = viewModel::changeCorrectionMultiplier,
                onMarkMiss = { viewModel.markDartAsMiss(correctingSlot) },
                onClearDart = { viewModel.removeDartAtSlot(correctingSlot) },
                onClose = viewModel::closeDartCorrection,
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
            )
        } else {
            // Next submits the current darts first and then asks the vision session to reset. With
            // no session, the safe call skips the reset and only the submit happens.
            AutoScoringActionRow(
                visionSession = visionSession,
                canUndo = canUndo,
                isTablet = isTablet,
                isLandscape = isLandscape,
                onNextTurn = {
                    viewModel.onSubmitSingleDartsEarly()
                    visionSession?.requestReset()
                },
                onUndo = { viewModel.onUndo() },
                onOpenVisionSetup = { viewModel.openVisionSetupSheet() },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(
                        if (isTablet) {
                            // These heights equal the camera button sizes in AutoScoringActionRow
                            // (58, 44 and 48 dp), so that square button spans the full row height.
                            58.dp
                        } else if (isLandscape) {
                            44.dp
                        } else {
                            48.dp
                        },
                    ),
            )

            // In landscape, show a live mini dartboard below the action row.
            if (isLandscape) {
                // The board's frame takes all leftover column height through weight(1f).
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    shape = RoundedCornerShape(12.dp),
                    color = DartsColors.background,
                    tonalElevation = 0.dp,
                    shadowElevation = 0.dp,
                    border = BorderStroke(1.dp, DartsColors.borderSubtle),
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(if (isTablet) 8.dp else 4.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Sizing by height with a 1:1 aspect ratio keeps the board square inside
                        // the wider frame, centred by the Box. It draws the darts of the active
                        // visit from tvDisplayState.
                        TvDartboardView(
                            darts = viewModel.tvDisplayState.activeVisit.darts,
                            modifier = Modifier
                                .fillMaxHeight()
                                .aspectRatio(1f),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Passes every argument unchanged to SharedCalloutBanner. A null onClick is passed through as is.
 */
@Composable
fun VisitCalloutStrip(
    callout: VisitCallout,
    isTablet: Boolean,
    isLandscape: Boolean = false,
    onClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    SharedCalloutBanner(
        callout = callout,
        isTablet = isTablet,
        isLandscape = isLandscape,
        onClick = onClick,
        modifier = modifier,
    )
}

/**
 * The camera button has a fixed size, and Undo and Next split the remaining width 1 : 1.6. That
 * gives Undo about 38% and Next about 62% of the width left after the button and the gaps.
 */
@Composable
private fun AutoScoringActionRow(
    visionSession: VisionSession?,
    canUndo: Boolean,
    isTablet: Boolean,
    isLandscape: Boolean = false,
    onNextTurn: () -> Unit,
    onUndo: () -> Unit,
    onOpenVisionSetup: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The == true comparisons turn a null session into disabled and uncalibrated, so a missing
    // session reads the same as vision switched off.
    val visionEnabled = visionSession?.isEnabled == true
    val boardStatus = visionSession?.boardStatus
    val isCalibrated = visionSession?.isCalibrated == true
    val openError = visionSession?.openError
    // Connected means enabled, no open error, and a board status other than Error. A null board
    // status still counts as connected.
    val isConnected = visionEnabled && openError == null && boardStatus != BoardStatus.Error
    // The first matching branch wins. A session that is enabled and connected but not calibrated
    // shows orange even when the board reports Takeout. Yellow for Takeout appears only once
    // calibrated, and green only when no other case applies.
    val cameraStatusColor = when {
        !visionEnabled -> DartsColors.textMuted
        !isConnected -> DartsColors.bustRed
        !isCalibrated -> DartsColors.bogeyOrange
        boardStatus == BoardStatus.Takeout -> DartsColors.clubYellow
        else -> DartsColors.checkoutGreenBright
    }
    // The border marks only the disconnected and uncalibrated cases. Takeout and the ready state
    // both keep the subtle border.
    val cameraBorderColor = when {
        !visionEnabled -> DartsColors.borderSubtle
        !isConnected -> DartsColors.bustRed
        !isCalibrated -> DartsColors.bogeyOrange
        else -> DartsColors.borderSubtle
    }

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(if (isTablet) 10.dp else 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // When canUndo is false, the button is disabled and its border fades to 40% alpha, so it
        // looks inactive as well as ignoring taps.
        OutlinedButton(
            onClick = onUndo,
            enabled = canUndo,
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight(),
            shape = RoundedCornerShape(10.dp),
            border = BorderStroke(
                1.5.dp,
                if (canUndo) DartsColors.borderSubtle else DartsColors.borderSubtle.copy(alpha = 0.4f),
            ),
            colors = ButtonDefaults.outlinedButtonColors(
                containerColor = DartsColors.surface,
                contentColor = DartsColors.textPrimary,
                disabledContainerColor = DartsColors.surface.copy(alpha = 0.5f),
                disabledContentColor = DartsColors.textMuted,
            ),
        ) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.Undo,
                contentDescription = "Undo",
                modifier = Modifier.size(if (isTablet) 22.dp else 18.dp),
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = "Undo",
                fontSize = if (isTablet) 18.sp else 14.sp,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
            )
        }

        Button(
            onClick = onNextTurn,
            modifier = Modifier
                .weight(1.6f)
                .fillMaxHeight(),
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = DartsColors.submitButton,
                contentColor = DartsColors.onPrimary,
            ),
        ) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowForward,
                contentDescription = "Next",
                modifier = Modifier.size(if (isTablet) 22.dp else 18.dp),
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = "Next",
                fontSize = if (isTablet) 20.sp else 15.sp,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
            )
        }

        // The camera tile stays clickable in every vision state, so the setup sheet can be opened
        // even while vision is disabled or failing.
        Surface(
            onClick = onOpenVisionSetup,
            modifier = Modifier.size(
                if (isTablet) 58.dp else if (isLandscape) 44.dp else 48.dp,
            ),
            shape = RoundedCornerShape(10.dp),
            color = DartsColors.surface,
            tonalElevation = 0.dp,
            shadowElevation = 0.dp,
            border = BorderStroke(1.5.dp, cameraBorderColor),
        ) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.TopStart,
            ) {
                // The icon reflects only whether vision is enabled. Connection and calibration
                // problems are shown by the status dot and the border colour.
                Icon(
                    imageVector = if (visionEnabled) Icons.Filled.Videocam else Icons.Filled.VideocamOff,
                    contentDescription = "Cameras",
                    modifier = Modifier
                        .align(Alignment.Center)
                        .size(if (isTablet) 26.dp else 20.dp),
                    tint = if (visionEnabled) DartsColors.textPrimary else DartsColors.textMuted,
                )
                // Padding comes before size, so the 8.dp dot sits 7.dp in from the top-end corner.
                // Clipping before background paints it as a circle rather than a square.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(7.dp)
                        .size(8.dp)
                        .clip(CircleShape)
                        .background(cameraStatusColor),
                )
            }
        }
    }
}

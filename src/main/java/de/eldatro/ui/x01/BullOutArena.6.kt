package de.eldatro.ui.x01

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import de.eldatro.domain.x01.BullOutHit
import de.eldatro.domain.x01.BullOutState
import de.eldatro.ui.theme.DartsColors

// Click handler of a hit option pill in the player result card: replaces the recorded hit.
private fun onHitOptionClick(onOverrideHit: (BullOutHit) -> Unit, optionHit: BullOutHit) {
    // There is no check against the current hit, so clicking the already selected pill still calls
    // onOverrideHit.
    onOverrideHit(optionHit)
}

// Content of a hit option pill in the player result card.
@Composable
private fun BullOutHitPillContent(isTablet: Boolean, isSelected: Boolean, pillLabel: String) {
    // Centres the label within whatever size the enclosing pill gives.
    Box(contentAlignment = Alignment.Center) {
        Text(
            text = pillLabel,
            color = if (isSelected) DartsColors.TextPrimary else DartsColors.TextSecondary,
            fontSize = if (isTablet) 12.sp else 10.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

@Composable
fun BullOutTargetCanvas(
    bullOut: BullOutState,
    p1Name: String,
    p2Name: String,
    modifier: Modifier = Modifier
) {
    // fillMaxSize comes after the caller's modifier, so the canvas takes all the space that
    // modifier leaves it and has no intrinsic size of its own.
    Canvas(modifier = modifier.fillMaxSize()) {
        drawBullOutTarget(bullOut, p1Name, p2Name)
    }
}

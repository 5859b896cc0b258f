package de.eldatro.ui.x01

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.eldatro.domain.x01.BullOutState
import de.eldatro.ui.theme.DartsColors

/**
 * Shows tieBreakRound after "Round #"; for example, round 3 reads "Round #3".
 */
@Composable
private fun RoundLabel(bullOut: BullOutState, isTablet: Boolean) {
    Text(
        text = "Round #" + bullOut.tieBreakRound,
        style = MaterialTheme.typography.labelSmall,
        fontSize = if (isTablet) 12.sp else 10.sp,
        fontWeight = FontWeight.Bold,
        color = DartsColors.clubYellow,
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
    )
}

/** Content for the Swap Order outlined button. */
@Composable
private fun RowScope.SwapOrderButtonContent(isTablet: Boolean) {
    // Tablet layouts use larger icons and text throughout, such as 18dp instead of 14dp here.
    Icon(
        imageVector = Icons.Default.SwapHoriz,
        contentDescription = "Swap throw order",
        modifier = Modifier.size(if (isTablet) 18.dp else 14.dp),
        tint = DartsColors.clubYellow
    )
    // This Spacer leaves a 4dp gap between the icon and the text.
    Spacer(modifier = Modifier.width(4.dp))
    Text(
        "Swap Order",
        fontSize = if (isTablet) 12.sp else 10.sp,
        fontWeight = FontWeight.Bold,
        color = DartsColors.clubYellow
    )
}

/** Centered square target canvas filling the available height. */
@Composable
private fun TargetArena(
    bullOut: BullOutState,
    p1Name: String,
    p2Name: String,
    isTablet: Boolean
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(if (isTablet) 6.dp else 4.dp),
        contentAlignment = Alignment.Center
    ) {
        // fillMaxHeight sets the size and aspectRatio(1f) gives it an equal width, so the target
        // stays square. The Box then centers it in any spare width.
        BullOutTargetCanvas(
            bullOut = bullOut,
            p1Name = p1Name,
            p2Name = p2Name,
            modifier = Modifier
                .fillMaxHeight()
                .aspectRatio(1f)
        )
    }
}

/** Content for a winner selection button: trophy icon and "<name> <label>". */
@Composable
private fun RowScope.WinButtonContent(
    isP1Winner: Boolean,
    isTablet: Boolean,
    p1Name: String,
    winButtonLabel: String
) {
    Icon(
        imageVector = Icons.Default.EmojiEvents,
        contentDescription = null,
        modifier = Modifier.size(if (isTablet) 18.dp else 14.dp),
        tint = if (isP1Winner) DartsColors.checkoutGreenBright else DartsColors.clubYellow
    )
    Spacer(modifier = Modifier.width(4.dp))
    // Long player names are cut to one line with an ellipsis, so the button never grows taller.
    Text(
        "$p1Name $winButtonLabel",
        fontSize = if (isTablet) 14.sp else 11.sp,
        fontWeight = FontWeight.Bold,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1
    )
}

/** Content for the Re-throw outlined button. */
@Composable
private fun RowScope.RethrowButtonContent(isTablet: Boolean) {
    Icon(
        imageVector = Icons.Default.Refresh,
        contentDescription = "Re-throw Round",
        modifier = Modifier.size(if (isTablet) 16.dp else 13.dp),
        tint = DartsColors.clubYellow
    )
    Spacer(modifier = Modifier.width(4.dp))
    Text(
        "Re-throw",
        fontSize = if (isTablet) 13.sp else 11.sp,
        fontWeight = FontWeight.Bold,
        color = DartsColors.clubYellow
    )
}

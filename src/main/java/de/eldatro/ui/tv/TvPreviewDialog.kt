package de.eldatro.ui.tv

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import de.eldatro.domain.x01.TvDisplayState
import de.eldatro.vision.VisionSession

/**
 * Preview of the TV scoreboard on the tablet: the same screen the presentation shows, at 16:9,
 * closed with the icon in its top-right corner or by tapping outside.
 */
@Composable
fun TvPreviewDialog(
    state: TvDisplayState,
    visionSession: VisionSession?,
    onDismiss: () -> Unit,
) {
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .aspectRatio(16f / 9f)
                .clip(RoundedCornerShape(12.dp)),
        ) {
            TvScoreboardScreen(
                tvState = state,
                visionSession = visionSession,
            )
            IconButton(
                onClick = onDismiss,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(4.dp),
            ) {
                TvPreviewCloseIcon()
            }
        }
    }
}

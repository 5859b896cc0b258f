/*
 * Renders a home-screen card that mirrors the app updater's state and lets the user pick an update
 * channel and act on an update. The card reads two StateFlows on AppUpdater, status and channel,
 * and recomposes whenever either emits. Its buttons and chips only call into AppUpdater, which
 * then publishes a new status, and that status decides what the card's lower section shows. The
 * header row shows the selected channel and one chip per channel. The body is a when over the
 * status variant: a check button, a spinner, an up-to-date line, an update offer, a progress bar,
 * an install spinner, or an error with a retry. The hasActiveMatch flag adds a note to the update
 * offer and decides which action Retry takes.
 */
package de.eldatro.ui.home

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.eldatro.domain.update.UpdateChannel
import de.eldatro.domain.update.UpdateManifest
import de.eldatro.domain.update.UpdateStatus
import de.eldatro.ui.theme.DartsColors
import de.eldatro.update.AppUpdater
import java.util.Locale

/**
 * The card keeps no state of its own; everything it shows comes from AppUpdater or the caller's
 * hasActiveMatch flag, so a caller only needs to pass a fresh flag when the match state changes.
 */
@Composable
fun UpdateBannerCard(
    hasActiveMatch: Boolean,
    onCancelActiveMatch: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // The context is read during composition and captured by the click lambdas below, because
    // every AppUpdater action takes a Context.
    val context = LocalContext.current
    // collectAsState with no initial value reads the flow's current value, so the first frame
    // already shows the latest status rather than a placeholder.
    val status by AppUpdater.status.collectAsState()
    val channel by AppUpdater.channel.collectAsState()
    // Only an available update is emphasised; in every other state, errors included, the card
    // keeps the normal surface colour and the thinner border.
    val isHighlighted = status is UpdateStatus.UpdateAvailable
    // An error gets a red border without the thicker width, so only the colour changes in that
    // case.
    val borderColor = when (status) {
        is UpdateStatus.UpdateAvailable -> DartsColors.clubYellow
        is UpdateStatus.Error -> DartsColors.bustRed
        else -> DartsColors.borderSubtle
    }

    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = if (isHighlighted) DartsColors.surfaceElevated else DartsColors.surface,
        border = BorderStroke(if (isHighlighted) 1.5.dp else 1.dp, borderColor),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The header row splits its width between the title column on the left and the channel
            // chips on the right.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(
                        text = "Bullseye Club v0.1.0 (43 • 774dafa)",
                        style = MaterialTheme.typography.titleMedium,
                        color = DartsColors.textPrimary,
                        fontWeight = FontWeight.Bold,
                    )
                    // The label follows the selected channel, so tapping a chip changes this line
                    // on the next emission without any other input.
                    Text(
                        text = "OTA Channel: ${channel.label.uppercase()} • updates.example",
                        style = MaterialTheme.typography.bodyMedium,
                        color = DartsColors.textSecondary,
                    )
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // One chip is drawn per enum constant in declaration order, and the chip is
                    // selected when it equals the collected channel; adding a constant to
                    // UpdateChannel adds a chip here.
                    UpdateChannel.entries.forEach { option ->
                        FilterChip(
                            selected = channel == option,
                            onClick = { AppUpdater.setChannel(context, option) },
                            label = { Text(option.id.uppercase(), fontWeight = FontWeight.SemiBold) },
                        )
                    }
                }
            }

            // The status is copied into a local val because a delegated property such as status
            // cannot be smart-cast, and each branch needs the subtype's fields.
            when (val current = status) {
                is UpdateStatus.Idle -> Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The manual flag is passed as true because this check comes from a tap, as
                    // opposed to any check AppUpdater may start on its own.
                    OutlinedButton(
                        onClick = { AppUpdater.checkForUpdate(context, manual = true) },
                        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp),
                    ) {
                        Text("Prüfen")
                    }
                }

                is UpdateStatus.Checking -> Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The small spinner is indeterminate, since a check reports no progress value.
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = DartsColors.clubYellow,
                        strokeWidth = 2.dp,
                    )
                    Text(
                        text = "Checking updates.example…",
                        style = MaterialTheme.typography.bodyMedium,
                        color = DartsColors.textSecondary,
                    )
                }

                is UpdateStatus.UpToDate -> Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The icon has no content description because the text beside it already
                        // states the result.
                        Icon(
                            imageVector = Icons.Default.CheckCircle,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = DartsColors.checkoutGreenBright,
                        )
                        // The channel shown comes from the UpToDate status itself, which can
                        // differ from the selected channel if the user switched chips after the
                        // check finished.
                        Text(
                            text = "Up to date (${current.channel.label})",
                            style = MaterialTheme.typography.bodyMedium,
                            color = DartsColors.checkoutGreenBright,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                    // This button runs the same manual check as the Idle state, so a user can
                    // check again without leaving this state first.
                    OutlinedButton(
                        onClick = { AppUpdater.checkForUpdate(context, manual = true) },
                        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp),
                    ) {
                        Text("Erneut prüfen")
                    }
                }

                is UpdateStatus.UpdateAvailable -> {
                    val manifest = current.manifest
                    // A size of zero or less counts as unknown and shows "APK" instead. For
                    // example, 5,242,880 bytes divided by 1,048,576 gives 5.0 MB. Locale.US keeps
                    // a dot as the decimal separator whatever the device language.
                    val sizeText = if (manifest.sizeBytes > 0) {
                        "%.1f MB".format(Locale.US, manifest.sizeBytes / (1024.0 * 1024.0))
                    } else {
                        "APK"
                    }
                    // A blank commit adds nothing, so the version text reads "(versionCode)"
                    // rather than ending in a dangling separator.
                    val commitText = if (manifest.gitCommit.isNotBlank()) " • ${manifest.gitCommit}" else ""
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        color = DartsColors.surfaceDim,
                        border = BorderStroke(1.dp, DartsColors.clubYellow.copy(alpha = 0.6f)),
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.SpaceBetween,
                        ) {
                            // weight(1f) lets this text column take whatever width the Update
                            // button leaves, so long release notes wrap instead of pushing the
                            // button off the card.
                            Column(
                                modifier = Modifier.weight(1f).padding(end = 12.dp),
                                verticalArrangement = Arrangement.spacedBy(4.dp),
                            ) {
                                Text(
                                    text = "Update Available: v${manifest.versionName} (${manifest.versionCode}$commitText) • $sizeText",
                                    style = MaterialTheme.typography.titleMedium,
                                    color = DartsColors.clubYellow,
                                    fontWeight = FontWeight.Bold,
                                )
                                // Release notes are optional; a blank value hides the line and
                                // adds no empty row to the spacing.
                                if (manifest.releaseNotes.isNotBlank()) {
                                    Text(
                                        text = manifest.releaseNotes,
                                        style = MaterialTheme.typography.bodyMedium,
                                        color = DartsColors.textSecondary,
                                    )
                                }
                                // This is only a notice; the tap below calls downloadAndInstall
                                // the same way whether or not a match is active.
                                if (hasActiveMatch) {
                                    Text(
                                        text = "Active match will be saved and resumed after update.",
                                        style = MaterialTheme.typography.bodyMedium,
                                        color = DartsColors.textSecondary,
                                    )
                                }
                            }
                            // The manifest captured from this status is passed along, so the
                            // download matches the version shown even if the status changes before
                            // the tap is handled.
                            Button(
                                onClick = { AppUpdater.downloadAndInstall(context, manifest) },
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = DartsColors.clubYellow,
                                    contentColor = DartsColors.onPrimary,
                                ),
                            ) {
                                Text("Update")
                            }
                        }
                    }
                }

                is UpdateStatus.Downloading -> {
                    // The fraction is scaled and truncated, not rounded. For example, 0.456
                    // becomes 45.6 and shows as 45%, and 0.999 shows as 99%.
                    val percent = (current.progressFraction * 100f).toInt()
                    // Both byte counts use 1024 × 1024 per MB, the same divisor as the size shown
                    // in the update offer, so the two figures agree.
                    val downloadedMb = current.bytesDownloaded / (1024.0 * 1024.0)
                    val totalMb = current.totalBytes / (1024.0 * 1024.0)
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.Top,
                        ) {
                            Text(
                                text = "Downloading v${current.manifest.versionName}…",
                                style = MaterialTheme.typography.bodyMedium,
                                color = DartsColors.textPrimary,
                                fontWeight = FontWeight.SemiBold,
                            )
                            Text(
                                text = "$percent% (${"%.1f".format(Locale.US, downloadedMb)} / ${"%.1f".format(Locale.US, totalMb)} MB)",
                                style = MaterialTheme.typography.bodyMedium,
                                color = DartsColors.clubYellow,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                        // The lambda form of progress reads the fraction when the bar draws, and
                        // this branch recomposes on every Downloading emission anyway.
                        LinearProgressIndicator(
                            progress = { current.progressFraction },
                            modifier = Modifier.fillMaxWidth().height(8.dp),
                            color = DartsColors.clubYellow,
                            trackColor = DartsColors.surfaceDim,
                        )
                    }
                }

                is UpdateStatus.Installing -> Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Installing has no progress value, so it reuses the indeterminate spinner
                    // from the Checking state.
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = DartsColors.clubYellow,
                        strokeWidth = 2.dp,
                    )
                    // The text warns that the system may ask for confirmation before the install
                    // finishes.
                    Text(
                        text = "Installing update… Confirm if prompted",
                        style = MaterialTheme.typography.bodyMedium,
                        color = DartsColors.clubYellow,
                        fontWeight = FontWeight.SemiBold,
                    )
                }

                is UpdateStatus.Error -> Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) lets a long error message wrap within the space left beside the
                    // Retry button.
                    Text(
                        text = current.message,
                        modifier = Modifier.weight(1f).padding(end = 12.dp),
                        style = MaterialTheme.typography.bodyMedium,
                        color = DartsColors.bustRed,
                    )
                    // The manifest and hasActiveMatch are read when the button is tapped, from the
                    // values this composition captured. An error without a manifest always leads
                    // to a new check.
                    OutlinedButton(
                        onClick = {
                            val manifest = current.manifest
                            // Retry the failed download only when no match is in progress; otherwise re-check.
                            if (manifest != null && hasActiveMatch.not()) {
                                // This call resumes the same manifest that failed, without
                                // checking for a newer version first.
                                AppUpdater.downloadAndInstall(context, manifest)
                            } else {
                                // This branch also covers an error that has a manifest while a
                                // match is active, so a retry never starts a download during a
                                // match.
                                AppUpdater.checkForUpdate(context, manual = true)
                            }
                        },
                    ) {
                        Text("Retry")
                    }
                }
            }
        }
    }
}

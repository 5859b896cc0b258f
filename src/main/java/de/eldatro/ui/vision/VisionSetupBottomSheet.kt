package de.eldatro.ui.vision

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.obveno.vision.protocol.BoardStatus
import com.obveno.vision.protocol.LinkDevice
import de.eldatro.ui.theme.DartsColors
import de.eldatro.vision.VisionSession
import de.eldatro.vision.VisionSourceMode

/**
 * Camera setup for auto-scoring, opened from home and from the match settings: status headline
 * and badge, source mode, camera permission, nearby Link devices, start/stop, calibrate, reset,
 * lens correction and the live camera previews, which are polled only while the sheet is open.
 */
@Composable
fun VisionSetupBottomSheet(
    visionSession: VisionSession,
    onDismiss: () -> Unit
) {
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) visionSession.onCameraPermissionGranted() else visionSession.onCameraPermissionDenied()
    }

    // Keyed on the source too: choosing Off stops the polling, so a source chosen again restarts it.
    DisposableEffect(visionSession, visionSession.sourceMode) {
        visionSession.setPreviewActive(true)
        VisionPreviewDisposer(visionSession)
    }

    // A full-window dialog with the sheet at its bottom edge; a tap on the scrim above closes it.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
            Spacer(
                modifier = Modifier
                    .fillMaxSize()
                    .clickable(interactionSource = null, indication = null, onClick = onDismiss)
            )
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(0.9f),
                shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
                color = DartsColors.surface
            ) {
                VisionSetupContent(
                    visionSession = visionSession,
                    onDismiss = onDismiss,
                    onRequestPermission = { permissionLauncher.launch(Manifest.permission.CAMERA) }
                )
            }
        }
    }
}

@Composable
private fun VisionSetupContent(
    visionSession: VisionSession,
    onDismiss: () -> Unit,
    onRequestPermission: () -> Unit
) {
    val sourceMode = visionSession.sourceMode
    val selectedDevice = visionSession.selectedLinkDevice
    val boardStatus = visionSession.boardStatus

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // Header: headline and badge from the session's status evaluator.
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    text = "Auto-Scoring Cameras",
                    style = MaterialTheme.typography.titleLarge,
                    color = DartsColors.textPrimary,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = visionSession.statusHeadline,
                    style = MaterialTheme.typography.bodyMedium,
                    color = if (visionSession.openError != null) DartsColors.bustRed else DartsColors.textSecondary
                )
            }
            Surface(
                shape = RoundedCornerShape(10.dp),
                color = DartsColors.surfaceDim,
                border = BorderStroke(1.dp, DartsColors.clubYellow)
            ) {
                Text(
                    text = visionSession.statusBadgeText,
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                    style = MaterialTheme.typography.labelLarge,
                    color = DartsColors.clubYellow,
                    fontWeight = FontWeight.Bold
                )
            }
            TextButton(onClick = onDismiss) {
                Text("Close")
            }
        }
        visionSession.lastNotice?.let { notice ->
            Text(text = notice, style = MaterialTheme.typography.bodySmall, color = DartsColors.bogeyOrange)
        }

        // Source
        SectionTitle("Source")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            VisionSourceMode.entries.forEach { mode ->
                FilterChip(
                    selected = sourceMode == mode,
                    onClick = { visionSession.selectSourceMode(mode) },
                    label = { Text(mode.label, fontWeight = if (sourceMode == mode) FontWeight.Bold else FontWeight.Normal) }
                )
            }
        }
        Text(text = sourceMode.subtitle, style = MaterialTheme.typography.bodySmall, color = DartsColors.textSecondary)

        // Camera permission: granting it switches to the USB cameras, so Link mode does not
        // offer it.
        if (sourceMode != VisionSourceMode.Link && !visionSession.hasCameraPermission) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "Camera permission is needed for USB cameras.",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyMedium,
                    color = DartsColors.bogeyOrange
                )
                Button(onClick = onRequestPermission) {
                    Text("Grant Camera Permission")
                }
            }
        } else if (sourceMode == VisionSourceMode.UsbCameras && visionSession.openError != null) {
            OutlinedButton(onClick = { visionSession.reopenUsbCameras() }) {
                Text("Retry USB Cameras")
            }
        }

        // Nearby Link devices
        if (sourceMode == VisionSourceMode.Link) {
            SectionTitle("Nearby Link Devices")
            val devices = visionSession.nearbyDevices
            if (devices.isEmpty() && selectedDevice == null) {
                Text(
                    text = "Searching for Link devices…",
                    style = MaterialTheme.typography.bodyMedium,
                    color = DartsColors.textSecondary
                )
            }
            // A selected device that has dropped out of the nearby list can still be
            // disconnected.
            val listed = if (selectedDevice != null && devices.none { it.id == selectedDevice.id }) listOf(selectedDevice) + devices else devices
            listed.forEach { device ->
                LinkDeviceRow(
                    device = device,
                    isSelected = device.id == selectedDevice?.id,
                    connectionText = when {
                        visionSession.isLinkReconnecting -> "Reconnecting…"
                        visionSession.isWiredConnection -> "Connected via USB"
                        else -> "Connected via network"
                    },
                    onConnect = { visionSession.connectLinkDevice(device) },
                    onDisconnect = { visionSession.disconnectLinkDevice() }
                )
            }
        }

        // Detection controls
        SectionTitle("Detection")
        // A hint with its action while a source is on: calibrate first, then start a stopped loop.
        if (visionSession.isEnabled && visionSession.numCameras > 0 && !visionSession.isCalibrated && !visionSession.isCalibrating) {
            StatusAction(
                text = "The cameras are not calibrated yet.",
                actionLabel = "Calibrate Now",
                onAction = visionSession::requestCalibrate
            )
        } else if (visionSession.isEnabled && visionSession.isCalibrated && (boardStatus == BoardStatus.Stopped || boardStatus == BoardStatus.Paused)) {
            StatusAction(
                text = "Detection is stopped.",
                actionLabel = "Start Detection",
                onAction = visionSession::requestStart
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(
                onClick = visionSession::toggleRunning,
                enabled = visionSession.isEnabled,
                colors = ButtonDefaults.buttonColors(
                    containerColor = DartsColors.clubYellow,
                    contentColor = DartsColors.onPrimary
                )
            ) {
                Text(if (visionSession.isRunning) "Stop" else "Start", fontWeight = FontWeight.Bold)
            }
            OutlinedButton(onClick = visionSession::requestCalibrate, enabled = visionSession.isEnabled) {
                Text("Calibrate")
            }
            OutlinedButton(onClick = visionSession::requestReset, enabled = visionSession.isEnabled) {
                Text("Reset")
            }
        }

        // Lens correction; the session recalibrates after a change.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .toggleable(
                    value = visionSession.lensCorrectionEnabled,
                    role = Role.Switch,
                    onValueChange = { visionSession.setLensCorrection(it) }
                ),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(text = "Lens Correction", style = MaterialTheme.typography.bodyLarge, color = DartsColors.textPrimary)
                Text(
                    text = "Straightens wide-angle images, then recalibrates",
                    style = MaterialTheme.typography.bodySmall,
                    color = DartsColors.textSecondary
                )
            }
            Switch(checked = visionSession.lensCorrectionEnabled, onCheckedChange = null)
        }

        // Live previews
        SectionTitle("Live Preview")
        val previews = visionSession.cameraPreviews
        if (previews.isEmpty()) {
            Text(
                text = "No camera images",
                style = MaterialTheme.typography.bodyMedium,
                color = DartsColors.textSecondary
            )
        } else {
            val fps = visionSession.cameraFpsList
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                previews.forEachIndexed { index, bitmap ->
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Image(
                            bitmap = bitmap.asImageBitmap(),
                            contentDescription = "Camera ${index + 1} preview",
                            modifier = Modifier
                                .width(240.dp)
                                .height(180.dp),
                            contentScale = ContentScale.Fit
                        )
                        Text(
                            text = "Cam ${index + 1}" + (fps.getOrNull(index)?.let { " • $it fps" } ?: ""),
                            style = MaterialTheme.typography.bodySmall,
                            color = DartsColors.textSecondary
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun LinkDeviceRow(
    device: LinkDevice,
    isSelected: Boolean,
    connectionText: String,
    onConnect: () -> Unit,
    onDisconnect: () -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = DartsColors.surfaceDim,
        border = BorderStroke(1.dp, if (isSelected) DartsColors.clubYellow else DartsColors.borderSubtle)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = device.label.ifEmpty { device.product },
                    style = MaterialTheme.typography.titleMedium,
                    color = DartsColors.textPrimary,
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    text = "${device.product} • ${device.cams} ${if (device.cams == 1) "camera" else "cameras"}" +
                        if (isSelected) " • $connectionText" else "",
                    style = MaterialTheme.typography.bodySmall,
                    color = if (isSelected) DartsColors.clubYellow else DartsColors.textSecondary
                )
            }
            if (isSelected) {
                OutlinedButton(onClick = onDisconnect) { Text("Disconnect") }
            } else {
                Button(onClick = onConnect) { Text("Connect") }
            }
        }
    }
}

@Composable
private fun StatusAction(text: String, actionLabel: String, onAction: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
            color = DartsColors.bogeyOrange
        )
        OutlinedButton(onClick = onAction) { Text(actionLabel) }
    }
}

@Composable
private fun SectionTitle(text: String) {
    Text(
        text = text,
        style = MaterialTheme.typography.labelLarge,
        color = DartsColors.textSecondary,
        fontWeight = FontWeight.Bold
    )
}

/*
 * Turns each board command into a typed suspend extension call. The arguments are wrapped in the
 * matching protocol command object, encoded to a JSON string with wireJson, and passed to command
 * with the command's wire name. Commands that take no arguments pass null instead of a payload.
 * Where a reply is expected, a serializer is passed too, and its type fixes the function's return
 * type; the rest use the two-argument command call. The receiver type decides which boards accept
 * a command: Board for shared ones, and VantageBoard or LensBoard for those only they offer.
 */
package com.obveno.vision

import com.obveno.vision.protocol.AutoSelectCamerasCommand
import com.obveno.vision.protocol.BoardChoices
import com.obveno.vision.protocol.BoardIdentity
import com.obveno.vision.protocol.CalibrateCamCommand
import com.obveno.vision.protocol.CamControls
import com.obveno.vision.protocol.CamStats
import com.obveno.vision.protocol.CamTuning
import com.obveno.vision.protocol.Config
import com.obveno.vision.protocol.ConfigPatch
import com.obveno.vision.protocol.Device
import com.obveno.vision.protocol.DynamicConfig
import com.obveno.vision.protocol.Ellipses
import com.obveno.vision.protocol.GetCamControlsCommand
import com.obveno.vision.protocol.LensConfig
import com.obveno.vision.protocol.LinkCheckUpdateCommand
import com.obveno.vision.protocol.LinkCodec
import com.obveno.vision.protocol.LinkConnectWifiCommand
import com.obveno.vision.protocol.LinkFwChannel
import com.obveno.vision.protocol.LinkInstallUrlCommand
import com.obveno.vision.protocol.LinkRunSpeedtestCommand
import com.obveno.vision.protocol.LinkScreenOpenCommand
import com.obveno.vision.protocol.LinkSetCodecCommand
import com.obveno.vision.protocol.LinkSetLightCommand
import com.obveno.vision.protocol.LinkSetNameCommand
import com.obveno.vision.protocol.PatchConfigCommand
import com.obveno.vision.protocol.PutLensConfigCommand
import com.obveno.vision.protocol.PutVantageConfigCommand
import com.obveno.vision.protocol.ResetCamControlsCommand
import com.obveno.vision.protocol.Resolution
import com.obveno.vision.protocol.SetCamControlsCommand
import com.obveno.vision.protocol.SetCameraSourceCommand
import com.obveno.vision.protocol.TuneCamControlsCommand
import com.obveno.vision.protocol.User
import com.obveno.vision.protocol.UserClaimBoardCommand
import com.obveno.vision.protocol.UserCreateBoardCommand
import com.obveno.vision.protocol.VantageConfig
import com.obveno.vision.protocol.VantageReport

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

/**
 * Returns the BoardIdentity decoded from the reply; userCreateBoard below has the same shape but
 * takes a name instead of an id.
 */
suspend fun Board.userClaimBoard(boardId: String): BoardIdentity = command("userClaimBoard", wireJson.encodeToString(UserClaimBoardCommand.serializer(), UserClaimBoardCommand(boardId)), BoardIdentity.serializer())

suspend fun Board.userCreateBoard(name: String): BoardIdentity = command("userCreateBoard", wireJson.encodeToString(UserCreateBoardCommand.serializer(), UserCreateBoardCommand(name)), BoardIdentity.serializer())

/**
 * Camera commands address one camera by slot index. getCamControls, setCamControls and
 * resetCamControls all reply with that slot's CamControls, so the caller gets the resulting state
 * from any of them.
 */
suspend fun Board.getCamControls(slot: Int): CamControls = command("getCamControls", wireJson.encodeToString(GetCamControlsCommand.serializer(), GetCamControlsCommand(slot)), CamControls.serializer())

/**
 * values maps control names to Long values and is sent inside SetCamControlsCommand as given; the
 * returned CamControls comes from the board's reply, not from values.
 */
suspend fun Board.setCamControls(slot: Int, values: Map<String, Long>): CamControls = command("setCamControls", wireJson.encodeToString(SetCamControlsCommand.serializer(), SetCamControlsCommand(slot, values)), CamControls.serializer())

suspend fun Board.resetCamControls(slot: Int): CamControls = command("resetCamControls", wireJson.encodeToString(ResetCamControlsCommand.serializer(), ResetCamControlsCommand(slot)), CamControls.serializer())

/**
 * A null payload marks a command with no arguments, so the wire name alone selects it.
 */
suspend fun Board.getUser(): User = command("getUser", null, User.serializer())

/**
 * The reply is a bare JSON boolean, decoded by Boolean.serializer(); maxSlots is sent unchanged.
 */
suspend fun Board.autoSelectCameras(maxSlots: Int): Boolean = command("autoSelectCameras", wireJson.encodeToString(AutoSelectCamerasCommand.serializer(), AutoSelectCamerasCommand(maxSlots)), Boolean.serializer())

/**
 * No serializer is passed, so this uses the two-argument command call and decodes no typed reply.
 */
suspend fun Board.linkCancel() = command("linkCancel", null)

/**
 * channel defaults to null, but a LinkCheckUpdateCommand payload is still encoded and sent rather
 * than a null payload.
 */
suspend fun Board.linkCheckUpdate(channel: LinkFwChannel? = null) = command("linkCheckUpdate", wireJson.encodeToString(LinkCheckUpdateCommand.serializer(), LinkCheckUpdateCommand(channel)))

suspend fun Board.linkConnectWifi(ssid: String, psk: String) = command("linkConnectWifi", wireJson.encodeToString(LinkConnectWifiCommand.serializer(), LinkConnectWifiCommand(psk, ssid)))

suspend fun Board.linkDisconnectWifi() = command("linkDisconnectWifi", null)

suspend fun Board.linkForgetWifi() = command("linkForgetWifi", null)

suspend fun Board.linkInstallUpdate() = command("linkInstallUpdate", null)

suspend fun Board.linkInstallUrl(url: String) = command("linkInstallUrl", wireJson.encodeToString(LinkInstallUrlCommand.serializer(), LinkInstallUrlCommand(url)))

/**
 * ListSerializer wraps Device.serializer(), so the reply must be a JSON array; an empty array
 * yields an empty list.
 */
suspend fun Board.listDevices(): List<Device> = command("listDevices", null, ListSerializer(Device.serializer()))

suspend fun Board.linkRefresh() = command("linkRefresh", null)

suspend fun Board.linkRefreshStatus() = command("linkRefreshStatus", null)

suspend fun Board.linkRunSpeedtest(durationMs: Int) = command("linkRunSpeedtest", wireJson.encodeToString(LinkRunSpeedtestCommand.serializer(), LinkRunSpeedtestCommand(durationMs)))

suspend fun Board.linkScanWifi() = command("linkScanWifi", null)

suspend fun Board.linkScreenOpen(open: Boolean) = command("linkScreenOpen", wireJson.encodeToString(LinkScreenOpenCommand.serializer(), LinkScreenOpenCommand(open)))

suspend fun Board.linkSetCodec(codec: LinkCodec) = command("linkSetCodec", wireJson.encodeToString(LinkSetCodecCommand.serializer(), LinkSetCodecCommand(codec)))

suspend fun Board.linkSetLight(on: Boolean) = command("linkSetLight", wireJson.encodeToString(LinkSetLightCommand.serializer(), LinkSetLightCommand(on)))

suspend fun Board.linkSetName(name: String) = command("linkSetName", wireJson.encodeToString(LinkSetNameCommand.serializer(), LinkSetNameCommand(name)))

suspend fun Board.getCamStats(): CamStats = command("getCamStats", null, CamStats.serializer())

suspend fun Board.calibrate() = command("calibrate", null)

/**
 * Declared on VantageBoard, so this and the other VantageBoard commands can only be called on that
 * type. The reply must be a JSON array of DynamicConfig.
 */
suspend fun VantageBoard.getDynamicConfig(): List<DynamicConfig> = command("getDynamicConfig", null, ListSerializer(DynamicConfig.serializer()))

/**
 * The reply must be a JSON object; each key becomes a map key, and its value is decoded as
 * Ellipses.
 */
suspend fun VantageBoard.getEllipses(): Map<String, Ellipses> = command("getEllipses", null, MapSerializer(String.serializer(), Ellipses.serializer()))

suspend fun VantageBoard.getMotionHistory(): List<VantageReport> = command("getMotionHistory", null, ListSerializer(VantageReport.serializer()))

suspend fun Board.getCamResolution(): Resolution = command("getCamResolution", null, Resolution.serializer())

suspend fun VantageBoard.calibrateCam(slot: Int) = command("calibrateCam", wireJson.encodeToString(CalibrateCamCommand.serializer(), CalibrateCamCommand(slot)))

/**
 * Returns the CamTuning decoded from the reply for the given slot; cancelTuneCamControls below
 * takes no slot.
 */
suspend fun VantageBoard.tuneCamControls(slot: Int): CamTuning = command("tuneCamControls", wireJson.encodeToString(TuneCamControlsCommand.serializer(), TuneCamControlsCommand(slot)), CamTuning.serializer())

suspend fun VantageBoard.cancelTuneCamControls() = command("cancelTuneCamControls", null)

/**
 * The LensBoard-only commands start here; getLensConfig and putLensConfig both decode a LensConfig
 * from the reply.
 */
suspend fun LensBoard.getLensConfig(): LensConfig = command("getLensConfig", null, LensConfig.serializer())

/**
 * The returned LensConfig is decoded from the board's reply and can differ from config;
 * putVantageConfig follows the same pattern.
 */
suspend fun LensBoard.putLensConfig(config: LensConfig): LensConfig = command("putLensConfig", wireJson.encodeToString(PutLensConfigCommand.serializer(), PutLensConfigCommand(config)), LensConfig.serializer())

suspend fun LensBoard.detect() = command("detect", null)

suspend fun VantageBoard.getVantageConfig(): VantageConfig = command("getVantageConfig", null, VantageConfig.serializer())

suspend fun VantageBoard.putVantageConfig(config: VantageConfig): VantageConfig = command("putVantageConfig", wireJson.encodeToString(PutVantageConfigCommand.serializer(), PutVantageConfigCommand(config)), VantageConfig.serializer())

/**
 * String.serializer() expects a JSON string literal in the reply; lensInference below does the
 * same.
 */
suspend fun LensBoard.lensHistory(): String = command("lensHistory", null, String.serializer())

suspend fun LensBoard.lensInference(): String = command("lensInference", null, String.serializer())

/**
 * Sends only a ConfigPatch but decodes a full Config from the reply.
 */
suspend fun Board.patchConfig(patch: ConfigPatch): Config = command("patchConfig", wireJson.encodeToString(PatchConfigCommand.serializer(), PatchConfigCommand(patch)), Config.serializer())

suspend fun Board.reset() = command("reset", null)

/**
 * deviceId is wrapped in SetCameraSourceCommand with no check here.
 */
suspend fun Board.setCameraSource(deviceId: String) = command("setCameraSource", wireJson.encodeToString(SetCameraSourceCommand.serializer(), SetCameraSourceCommand(deviceId)))

suspend fun Board.userBoards(): BoardChoices = command("userBoards", null, BoardChoices.serializer())

/**
 * start and stop take no payload and decode no typed reply.
 */
suspend fun Board.start() = command("start", null)

suspend fun Board.stop() = command("stop", null)

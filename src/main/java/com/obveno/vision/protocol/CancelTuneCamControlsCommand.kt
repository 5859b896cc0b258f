package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

// Cancel cam controls
@Serializable
class CancelTuneCamControlsCommand

package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

/** Lens history request; carries no fields. */
@Serializable
class LensHistoryCommand

/*
 * Serializable command with no properties, so it carries no data of its own.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
class LinkRefreshStatusCommand

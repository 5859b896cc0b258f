/*
 * Serializable class with no fields; as it is not a data class, instances compare by identity.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
class LinkRefreshCommand

/*
 * Serializable message pairing a NoticeLevel severity with its text.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class Notice(
    val level: NoticeLevel,
    val text: String,
)

/*
 * Serializable class with no properties; it encodes as an empty object.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable class LinkForgetWifiCommand()

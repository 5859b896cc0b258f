/*
 * Serializable class with no properties, so its instances carry no data of their own.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
class Done

/*
 * Groups a bull integer list with four Ellipse values, each paired with its own list of integer
 * lists.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

/**
 * The generated serializer requires Ellipse to be serializable too.
 */
@Serializable
data class Ellipses(
    val bull: List<Int>,
    val doubleInner: Ellipse,
    val doubleInnerPoints: List<List<Int>>,
    val doubleOuter: Ellipse,
    val doubleOuterPoints: List<List<Int>>,
    val trebleInner: Ellipse,
    val trebleInnerPoints: List<List<Int>>,
    val trebleOuter: Ellipse,
    val trebleOuterPoints: List<List<Int>>,
)

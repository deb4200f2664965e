/*
 * Holds one three-axis reading as nullable doubles, null until assigned.
 */
package com.dalratix.idplus.devicerisk.androidsdk.model

import java.io.Serializable

data class RotationModel(
    var valueX: Double? = null,
    var valueY: Double? = null,
    var valueZ: Double? = null
): Serializable

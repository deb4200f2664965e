/*
 * Holds one accelerometer reading as three nullable axis values, Java-serializable.
 */
package com.dalratix.idplus.devicerisk.androidsdk.model

import java.io.Serializable

data class AccelerometerModel(
    var valueX: Double? = null,
    var valueY: Double? = null,
    var valueZ: Double? = null
): Serializable

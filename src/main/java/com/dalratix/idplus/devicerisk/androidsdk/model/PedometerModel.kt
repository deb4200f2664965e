/*
 * Holds a step count as a nullable string, null until set.
 */
package com.dalratix.idplus.devicerisk.androidsdk.model

import java.io.Serializable

data class PedometerModel(var stepsNumber: String? = null) : Serializable

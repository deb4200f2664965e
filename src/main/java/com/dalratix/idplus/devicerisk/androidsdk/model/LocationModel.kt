/*
 * Holds one location fix with every value as a nullable string; LocationSensorProvider fills it in
 * onLocationChanged and parses it back in toLocation.
 */
package com.dalratix.idplus.devicerisk.androidsdk.model

import java.io.Serializable

data class LocationModel(
    var latitude: String? = null,
    var longitude: String? = null,
    var altitude: String? = null,
    var timestamp: String? = null,
    var speed: String? = null,
    var speedAccuracy: String? = null,
    var courseAccuracy: String? = null,
    var verticalAccuracy: String? = null
) : Serializable

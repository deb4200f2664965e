/*
 * Holds carrier and mobile network details as nullable strings, including country and network
 * codes and a VOIP flag.
 */
package com.dalratix.idplus.devicerisk.androidsdk.model

import java.io.Serializable

class CellNetworkModel(
    var AllowsVOIP: String? = null,
    var CarrierName: String? = null,
    var ISOCountryCode: String? = null,
    var MobileCountryCode: String? = null,
    var MobileNetworkCode: String? = null
) : Serializable

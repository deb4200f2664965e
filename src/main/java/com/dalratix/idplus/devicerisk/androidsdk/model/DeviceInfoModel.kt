/*
 * Holds device description fields, each a nullable string defaulting to null, so a collector fills
 * only what it can read; Serializable lets it travel inside DeviceRiskRequestModel.
 */
package com.dalratix.idplus.devicerisk.androidsdk.model

import java.io.Serializable

class DeviceInfoModel(
    var deviceName: String? = null,
    var systemName: String? = null,
    var systemVersion: String? = null,
    var deviceModel: String? = null,
    var diskSpace: String? = null,
    var deviceRAM: String? = null,
    var orientation: String? = null,
    var userInterfaceIdiom: String? = null,
    var batteryLevel: String? = null,
    var batteryState: String? = null,
    var screens: String? = null,
    var identifierForVendor: String? = null,
    var jailbroken: String? = null,
    var deviceAdvertisingId: String? = null
) : Serializable

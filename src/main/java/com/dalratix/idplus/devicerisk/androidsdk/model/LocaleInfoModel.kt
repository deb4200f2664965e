/*
 * Holds locale and time zone settings as nullable strings, plus a list of identifiers; all start
 * null, and Serializable lets the class sit inside DeviceRiskRequestModel.
 */
package com.dalratix.idplus.devicerisk.androidsdk.model

import java.io.Serializable

class LocaleInfoModel(
    var availableIdentifiers: ArrayList<String>? = null,
    var languageCode: String? = null,
    var regionCode: String? = null,
    var scriptCode: String? = null,
    var calendar: String? = null,
    var variantCode: String? = null,
    var timeZone: String? = null,
    var timeZoneOffSet: String? = null,
    var keyboards: String? = null,
    var userPreferredLanguages: String? = null
) : Serializable

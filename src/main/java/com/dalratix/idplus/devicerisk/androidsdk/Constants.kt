/*
 * Defines the fixed labels the SDK reports for orientation, battery state, device and bond type
 * and device class, plus pin values, a timeout and an error message. Several labels share the text
 * "unknown", so a receiver cannot tell from the string alone which lookup failed.
 */
package com.dalratix.idplus.devicerisk.androidsdk

class Constants {
    companion object {
        const val ORIENTATION_PORTRAIT = "portrait"
        const val ORIENTATION_LANDSCAPE = "landscape"
        const val ORIENTATION_UNDEFINED = "unknown"

        const val BATTERY_STATUS_UNKNOWN = "unknown"
        const val BATTERY_STATUS_CHARGING = "charging"
        /**
         * Discharging is reported as "unplugged" rather than "discharging".
         */
        const val BATTERY_STATUS_DISCHARGING = "unplugged"
        const val BATTERY_STATUS_FULL = "full"

        const val PROXIMITY_SENSOR = "proximity"

        const val UNKNOWN = "unknown"

        const val DEVICE_TYPE_CLASSIC = "DEVICE_TYPE_CLASSIC"
        const val DEVICE_TYPE_DUAL = "DEVICE_TYPE_DUAL"
        const val DEVICE_TYPE_LE = "DEVICE_TYPE_LE"
        const val DEVICE_TYPE_UNKNOWN = "DEVICE_TYPE_UNKNOWN"

        /**
         * Bond states are reported with connection wording: bonded becomes "connected", bonding
         * "connecting", none "disconnected".
         */
        const val BOND_BONDED = "connected"
        const val BOND_BONDING = "connecting"
        const val BOND_NONE = "disconnected"

        const val PHONE = "phone"
        const val TABLET = "tablet"

        const val pk = "pk"
        const val durationOfCall = "durationOfCall"
        /**
         * These are var, not const, so any code can reassign the pin domain and pin values at
         * runtime.
         */
        var CERT_PIN_DOMAIN = "upload.example"
        var CERT_PIN_DALRATIX = "sha256/u4G1dHiq3ZguTn0rEvWkWLb5RY6ci1CdDTVt3GHZc4Q="
        var CERT_PIN_AMAZON_INTERMEDIATE = "sha256/JSMzqOOrtyOT1kmau6zKhgT676hGgczD5VMdRMyJZFA="
        var CERT_PIN_AMAZON_ROOT = "sha256/++MBgDH5WGvL9Bcn5Be30cRcL0f5O+NyoXuWtQdX1aI="

        const val timeoutProvider : Long = 5000


        /**
         * Declared var, so the message text can be replaced at runtime.
         */
        var DOCUMENT_UPLOAD_FAILED_BY_ID_PLUS_KEY =
            "LicenseValidationError: Missing idPlusAuthKey"
    }
}

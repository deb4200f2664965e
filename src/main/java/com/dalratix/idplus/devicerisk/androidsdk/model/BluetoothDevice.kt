/*
 * Describes one Bluetooth device with nullable string fields and a compact text form for output.
 */
package com.dalratix.idplus.devicerisk.androidsdk.model

import java.io.Serializable

 data class BluetoothDevice(
     var name: String? = null,
     var localName: String? = null,
     var signalStrength: String? = null,
     var address: String? = null,
     var bondState: String? = null,
     var type: String? = null
 ): Serializable {
    /**
     * Leaves out the name when it is null and when it holds the literal text "null". localName and
     * type never appear in either form.
     */
    override fun toString(): String {
        return if (name != null && name != "null")
            "{ name = $name, address = $address, bondState = $bondState, signalStrength = $signalStrength }"
        else
            "{ address = $address, bondState = $bondState, signalStrength = $signalStrength }"
    }
}

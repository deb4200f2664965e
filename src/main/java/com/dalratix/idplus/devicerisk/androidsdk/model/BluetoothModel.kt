/*
 * Wraps a mutable list of Bluetooth devices, empty by default, as serializable state.
 */
package com.dalratix.idplus.devicerisk.androidsdk.model

import java.io.Serializable

class BluetoothModel(var bluetoothDevices: MutableList<BluetoothDevice> = ArrayList()) :
    Serializable

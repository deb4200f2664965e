package com.dalratix.idplus.devicerisk.androidsdk.model

import java.io.Serializable

/**
 * What the network provider reports: the active connection, the carrier and paired Bluetooth devices.
 */
class NetworkModel(
    var connectionType: String? = null,
    var cellNetwork: CellNetworkModel? = CellNetworkModel(),
    var bluetooth: BluetoothModel? = BluetoothModel()
) : Serializable

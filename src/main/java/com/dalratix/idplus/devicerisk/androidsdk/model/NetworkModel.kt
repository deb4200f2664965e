/*
 * Holds the connection type plus cellular and Bluetooth sub-models; the sub-models exist from
 * construction, while connectionType starts null.
 */
package com.dalratix.idplus.devicerisk.androidsdk.model

import java.io.Serializable

class NetworkModel(
    var connectionType: String? = null,
    var cellNetwork: CellNetworkModel? = CellNetworkModel(),
    var bluetooth: BluetoothModel? = BluetoothModel()
) : Serializable

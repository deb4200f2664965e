/*
 * Collects the connection type, cellular operator data and paired Bluetooth devices in one
 * synchronous captureData call. All three land in a single networkModel kept for the provider's
 * lifetime, so each capture overwrites them. With a null activity nothing is read, and the
 * callback gets the model as it stood. The callback is called once and then cleared, and getPretty
 * flattens the model into network_* keys.
 */
package com.dalratix.idplus.devicerisk.androidsdk.provider.network

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.telephony.TelephonyManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.dalratix.idplus.devicerisk.androidsdk.Constants
import com.dalratix.idplus.devicerisk.androidsdk.Interfaces
import com.dalratix.idplus.devicerisk.androidsdk.model.BluetoothDevice
import com.dalratix.idplus.devicerisk.androidsdk.model.BluetoothModel
import com.dalratix.idplus.devicerisk.androidsdk.model.CellNetworkModel
import com.dalratix.idplus.devicerisk.androidsdk.model.NetworkModel
import com.dalratix.idplus.devicerisk.androidsdk.provider.Provider

/**
 * Reports the active connection, the carrier and the paired Bluetooth devices.
 */
class NetworkProvider(name: String) : Provider(name) {

    enum class NetworkEnum {
        ConnectionType, CarrierName, ISOCountryCode, MobileCountryCode, MobileNetworkCode, AllowsVOIP, BluetoothDevices
    }

    private val networkModel = NetworkModel()

    /**
     * An exhaustive when, so a new enum value needs a key before this compiles.
     */
    private fun getKey(value: NetworkEnum): String = when (value) {
        NetworkEnum.ConnectionType -> "network_connectionType"
        NetworkEnum.CarrierName -> "network_carrierName"
        NetworkEnum.ISOCountryCode -> "network_isoCountryCode"
        NetworkEnum.MobileCountryCode -> "network_mobileCountryCode"
        NetworkEnum.MobileNetworkCode -> "network_mobileNetworkCode"
        NetworkEnum.AllowsVOIP -> "network_allowsVOIP"
        NetworkEnum.BluetoothDevices -> "network_bluetoothDevices"
    }

    /**
     * Granted when the app may read the network state.
     */
    override fun userConsentProvided(activity: AppCompatActivity?): DeviceRiskUserConsentStatus {
        if (activity == null) return DeviceRiskUserConsentStatus.Unknown
        // Only ACCESS_NETWORK_STATE is checked; the Bluetooth read copes with a missing permission
        // on its own.
        return if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED)
            DeviceRiskUserConsentStatus.Granted
        else DeviceRiskUserConsentStatus.Denied
    }

    override fun captureData(activity: AppCompatActivity?, callbackGeneric: Interfaces.CallbackGeneric) {
        // Fails with ClassCastException for any other callback type.
        callback = callbackGeneric as Interfaces.NetworkCallbackGeneric
        activity?.let {
            networkModel.connectionType = getConnectionType(it)
            networkModel.cellNetwork = getCellNetwork(it)
            networkModel.bluetooth = getBluetooth(it)
        }
        (callback as Interfaces.NetworkCallbackGeneric?)?.onNetwork(networkModel)
        callback = null
        // Cancels the inherited timer, if there is one, since the report is already delivered.
        countDownTimer?.cancel()
    }

    override fun getPretty(resultJson: MutableMap<String, String>): MutableMap<String, String> {
        networkModel.connectionType?.let { resultJson[getKey(NetworkEnum.ConnectionType)] = it }
        // Cell fields keep their capitalised property names as they stand, and each is written
        // only when non-null.
        networkModel.cellNetwork?.let { cell ->
            cell.CarrierName?.let { resultJson[getKey(NetworkEnum.CarrierName)] = it }
            cell.ISOCountryCode?.let { resultJson[getKey(NetworkEnum.ISOCountryCode)] = it }
            cell.MobileCountryCode?.let { resultJson[getKey(NetworkEnum.MobileCountryCode)] = it }
            cell.MobileNetworkCode?.let { resultJson[getKey(NetworkEnum.MobileNetworkCode)] = it }
            cell.AllowsVOIP?.let { resultJson[getKey(NetworkEnum.AllowsVOIP)] = it }
        }
        // The device list goes in as its toString form, and is written whenever the Bluetooth
        // model exists, even with no devices.
        networkModel.bluetooth?.bluetoothDevices?.let { resultJson[getKey(NetworkEnum.BluetoothDevices)] = it.toString() }
        return resultJson
    }

    override fun requestPermissions() {
        /*Intentionally left blank!*/
    }

    @SuppressLint("MissingPermission")
    private fun getConnectionType(context: Context): String {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        val capabilities = manager?.getNetworkCapabilities(manager.activeNetwork) ?: return "none"
        return when {
            // Wi-Fi is tested first, so a network with both Wi-Fi and cellular transports reports
            // "wifi"; any other transport gives Constants.UNKNOWN.
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> Constants.UNKNOWN
        }
    }

    private fun getCellNetwork(context: Context): CellNetworkModel {
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        val operator = tm?.networkOperator ?: ""
        // The operator string joins the country and network codes: "310260" splits into "310" and
        // "260", "23415" into "234" and "15", and fewer than five characters gives null for both.
        // AllowsVOIP is "true" or "false" from the SIP VoIP feature.
        return CellNetworkModel(
            AllowsVOIP = context.packageManager.hasSystemFeature(PackageManager.FEATURE_SIP_VOIP).toString(),
            CarrierName = tm?.networkOperatorName,
            ISOCountryCode = tm?.networkCountryIso,
            MobileCountryCode = if (operator.length >= 5) operator.substring(0, 3) else null,
            MobileNetworkCode = if (operator.length >= 5) operator.substring(3) else null
        )
    }

    /**
     * Paired devices; without the Bluetooth permission or adapter the list stays empty.
     */
    @SuppressLint("MissingPermission")
    private fun getBluetooth(context: Context): BluetoothModel {
        val model = BluetoothModel()
        val adapter: BluetoothAdapter? = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter
        // The try wraps the whole loop, so a SecurityException part-way keeps the devices added
        // before it.
        try {
            adapter?.bondedDevices?.forEach { device ->
                model.bluetoothDevices.add(
                    BluetoothDevice(
                        name = device.name, address = device.address,
                        bondState = when (device.bondState) {
                            // The platform class is fully qualified because the imported model
                            // takes the short name; bond states not listed here fall to BOND_NONE.
                            android.bluetooth.BluetoothDevice.BOND_BONDED -> Constants.BOND_BONDED
                            android.bluetooth.BluetoothDevice.BOND_BONDING -> Constants.BOND_BONDING
                            else -> Constants.BOND_NONE
                        },
                        type = when (device.type) {
                            // Device types not listed here map to DEVICE_TYPE_UNKNOWN.
                            android.bluetooth.BluetoothDevice.DEVICE_TYPE_CLASSIC -> Constants.DEVICE_TYPE_CLASSIC
                            android.bluetooth.BluetoothDevice.DEVICE_TYPE_DUAL -> Constants.DEVICE_TYPE_DUAL
                            android.bluetooth.BluetoothDevice.DEVICE_TYPE_LE -> Constants.DEVICE_TYPE_LE
                            else -> Constants.DEVICE_TYPE_UNKNOWN
                        }
                    )
                )
            }
        } catch (e: SecurityException) {
            // The error only goes to standard error, and the caller still gets the model.
            e.printStackTrace()
        }
        return model
    }
}

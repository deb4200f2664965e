/*
 * Top-level helpers read device facts from Build, StatFs, system services and the sticky battery
 * broadcast, and return each fact as a String. The storage helpers each build their own StatFs on
 * the external storage directory, and their byte counts go through the two formatting extensions,
 * which share floatForm. Helpers that take an activity accept null and then return a fallback such
 * as "unknown", "0" or null.
 */
package com.dalratix.idplus.devicerisk.androidsdk

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.lang.reflect.Field
import java.text.DecimalFormat

/**
 * Rounds to at most two decimals and drops trailing zeros, using the default locale's separator:
 * 1.5 gives "1.5", 2.0 gives "2".
 */
private fun floatForm(d: Double): String = DecimalFormat("#.##").format(d)

/**
 * Picks the largest power-of-1024 unit not above the value: 1536 gives "1.5 Kb" and 1048576 gives
 * "1 Mb". Negative values fall into the first branch.
 */
fun Long.bytesToHuman(): String {
    val k = 1024L
    val m = k * 1024L
    val g = m * 1024L
    val t = g * 1024L
    val p = t * 1024L
    val e = p * 1024L

    return when {
        this < k -> floatForm(this.toDouble()) + " byte"
        this in k..(m - 1) -> floatForm(this.toDouble() / k) + " Kb"
        this in m..(g - 1) -> floatForm(this.toDouble() / m) + " Mb"
        this in g..(t - 1) -> floatForm(this.toDouble() / g) + " Gb"
        this in t..(p - 1) -> floatForm(this.toDouble() / t) + " Tb"
        this in p..(e - 1) -> floatForm(this.toDouble() / p) + " Pb"
        this >= e -> floatForm(this.toDouble() / e) + " Eb"
        else -> "???"
    }
}

/**
 * Always divides by 1024^3 and appends no unit: 4294967296 gives "4".
 */
fun Long.bytesToHumanGB(): String {
    val k = 1024L
    val m = k * 1024L
    val g = m * 1024L

    return (floatForm((this.toDouble() / g)))
}

/**
 * Total bytes are the block count times the block size of the external storage filesystem.
 */
fun totalMemory(): Long {
    val stat = StatFs(Environment.getExternalStorageDirectory().absolutePath)
    return stat.blockCountLong * stat.blockSizeLong
}

/**
 * Used bytes are the total minus the bytes in available blocks.
 */
fun busyMemory(): Long {
    val stat = StatFs(Environment.getExternalStorageDirectory().absolutePath)
    return stat.blockCountLong * stat.blockSizeLong - stat.availableBlocksLong * stat.blockSizeLong
}

fun freeMemory(): Long {
    val stat = StatFs(Environment.getExternalStorageDirectory().absolutePath)
    return stat.availableBlocksLong * stat.blockSizeLong
}

// Heuristic root check: test-keys build, Superuser app, or a "which su" that finds su
fun isRooted(): String {
    val buildTags = android.os.Build.TAGS
    if (buildTags != null && buildTags.contains("test-keys")) {
        return true.toString()
    }
    // Any exception from the file check is swallowed, and the command probes still run.
    try {
        val f = File("/system/app/Superuser.apk")
        if (f.exists()) {
            return true.toString()
        }
    } catch (ignored: Exception) { }

    // The || chain stops at the first probe that succeeds.
    return (canExecuteCommand("/system/xbin/which su") ||
            canExecuteCommand("/system/bin/which su") ||
            canExecuteCommand("which su")).toString()
}

/**
 * Succeeds only if the command prints at least one line and then exits with status 0. A failing
 * exec, for example a missing binary, yields false.
 */
private fun canExecuteCommand(command: String): Boolean = try {
    val process = Runtime.getRuntime().exec(command)
    try {
        process.inputStream.bufferedReader().use { it.readLine() } != null && process.waitFor() == 0
    } finally {
        // The finally block destroys the process even when reading or waiting throws.
        process.destroy()
    }
} catch (e: Exception) {
    false
}

fun getDevice() = Build.DEVICE

// Name of the last VERSION_CODES constant matching the running SDK level
fun getSystemName(): String {
    var name = Constants.UNKNOWN
    // Scans every public field of VERSION_CODES by reflection. If none matches the running
    // SDK_INT, "unknown" is returned.
    val fields: Array<Field> = Build.VERSION_CODES::class.java.fields
    fields.map {
        // The fields are static, so the object passed to getInt is ignored.
        if (it.getInt(Build.VERSION_CODES::class) == Build.VERSION.SDK_INT) {
            name = it.name
        }
    }
    return name
}

fun getSystemVersion(): String = Build.VERSION.RELEASE

fun getDeviceModel(): String = Build.MODEL

/**
 * Used plus free equals the total, but the two parts come from separate StatFs reads.
 */
fun getDeviceDiskSpace(): String {
    return (busyMemory() + freeMemory()).bytesToHumanGB()
}

/**
 * With a null activity, memoryInfo is never filled, so totalMem stays 0 and "0" is returned.
 */
fun getDeviceRam(activity: AppCompatActivity?): String {
    val activityManager = activity?.getSystemService(Activity.ACTIVITY_SERVICE) as ActivityManager?
    val memoryInfo = ActivityManager.MemoryInfo()
    activityManager?.getMemoryInfo(memoryInfo)
    return memoryInfo.totalMem.bytesToHumanGB()
}

fun getDeviceOrientation(activity: AppCompatActivity?): String {
    return when (activity?.resources?.configuration?.orientation) {
        Configuration.ORIENTATION_LANDSCAPE -> Constants.ORIENTATION_LANDSCAPE
        Configuration.ORIENTATION_PORTRAIT -> Constants.ORIENTATION_PORTRAIT
        else -> Constants.ORIENTATION_UNDEFINED
    }
}

/**
 * Returns null when there is no activity or no telephony service. Phone type NONE is taken to mean
 * a tablet.
 */
@SuppressLint("MissingPermission")
fun getUserInterfaceIdiom(activity: AppCompatActivity?): String? {
    val tm = activity?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager? ?: return null
    return if (tm.phoneType == TelephonyManager.PHONE_TYPE_NONE) {
        Constants.TABLET
    } else {
        Constants.PHONE
    }
}

fun getBatteryLevel(activity: AppCompatActivity?): String {
    // Registering a null receiver only returns the last sticky battery broadcast; nothing stays
    // registered.
    val batteryStatus: Intent? =
        IntentFilter(Intent.ACTION_BATTERY_CHANGED).let { ifilter ->
            activity?.registerReceiver(null, ifilter)
        }
    // Reports charge as a fraction, not a percentage: level 45 with scale 100 gives "0.45". A null
    // intent gives the text "null".
    return batteryStatus?.let { intent ->
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        level / scale.toFloat()
    }.toString()
}

fun getBatteryState(activity: AppCompatActivity?): String {
    val batteryStatus: Intent? =
        IntentFilter(Intent.ACTION_BATTERY_CHANGED).let { ifilter ->
            activity?.registerReceiver(null, ifilter)
        }
    // Any status not listed, including a missing extra or a null intent, maps to "unknown".
    return when (batteryStatus?.getIntExtra(BatteryManager.EXTRA_STATUS, -1)) {
        BatteryManager.BATTERY_STATUS_CHARGING -> Constants.BATTERY_STATUS_CHARGING
        BatteryManager.BATTERY_STATUS_DISCHARGING -> Constants.BATTERY_STATUS_DISCHARGING
        BatteryManager.BATTERY_STATUS_FULL -> Constants.BATTERY_STATUS_FULL
        else -> Constants.BATTERY_STATUS_UNKNOWN
    }
}

/**
 * Puts the larger dimension first, so a 1080x2400 portrait screen gives "2400x1080". With no
 * activity the metrics stay at 0, giving "0x0".
 */
fun getDeviceScreenSize(activity: AppCompatActivity?): String {
    val displayMetrics = DisplayMetrics()
    activity?.windowManager?.defaultDisplay?.getMetrics(displayMetrics)

    return if (displayMetrics.widthPixels >= displayMetrics.heightPixels) {
        "${displayMetrics.widthPixels}x${displayMetrics.heightPixels}"
    } else {
        "${displayMetrics.heightPixels}x${displayMetrics.widthPixels}"
    }
}

/**
 * Reads the ANDROID_ID secure setting through the activity's content resolver.
 */
fun getIdentifierForVendor(activity: AppCompatActivity?): String = Settings.Secure.getString(
    activity?.contentResolver,
    Settings.Secure.ANDROID_ID
)

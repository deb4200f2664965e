/*
 * Collects accessibility state from the system AccessibilityManager into an AccessibilityModel and
 * hands that model synchronously to the caller's accessibility callback. captureData fills the
 * model in one pass: high text contrast through reflection, touch exploration from the manager,
 * and TalkBack or Universal Switch flags taken from the settings activity names of installed
 * services. getPretty later copies the model's non-null fields into a result map under fixed keys.
 * Because the model is a field, getPretty reflects whatever earlier captureData calls wrote.
 */
package com.dalratix.idplus.devicerisk.androidsdk.provider.accessibility

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.provider.Settings
import android.util.Log
import android.view.accessibility.AccessibilityManager
import androidx.appcompat.app.AppCompatActivity
import com.dalratix.idplus.devicerisk.androidsdk.Interfaces
import com.dalratix.idplus.devicerisk.androidsdk.model.AccessibilityModel
import com.dalratix.idplus.devicerisk.androidsdk.provider.Provider
import java.lang.reflect.Method

class AccessibilityProvider(name: String) : Provider(name) {
    /**
     * Lives as long as the provider, so values persist across captureData calls; the TalkBack and
     * Universal Switch flags are only ever set to "true", never reset.
     */
    private val accessibilityModel = AccessibilityModel()

    enum class AccessibilityEnum {
        Accessibility,
        BoldTextEnabled,
        AssistiveTouchRunning,
        ShaketoUndoEnabled,
        ReduceMotionEnabled,
        DarkerSystemColorsEnabled,
        ReduceTransparencyEnabled,
        ClosedCaptioningEnabled
    }

    /**
     * Maps each enum entry to the map key getPretty writes; the when is exhaustive, so adding an
     * enum entry forces adding a key here.
     */
    fun getKey(value: AccessibilityEnum): String {
        return when (value) {
            AccessibilityEnum.Accessibility -> "accessibility"
            AccessibilityEnum.BoldTextEnabled -> "accessibility_isBoldTextEnabled"
            AccessibilityEnum.AssistiveTouchRunning -> "accessibility_isAssistiveTouchRunning"
            AccessibilityEnum.ShaketoUndoEnabled -> "accessibility_shakeToUndoEnabled"
            AccessibilityEnum.ReduceMotionEnabled -> "accessibility_reduceMotionEnabled"
            AccessibilityEnum.DarkerSystemColorsEnabled -> "accessibility_darkerSystemColorsEnabled"
            AccessibilityEnum.ReduceTransparencyEnabled -> "accessibility_reduceTransparencyEnabled"
            AccessibilityEnum.ClosedCaptioningEnabled -> "accessibility_closedCaptionsEnabled"
        }
    }

    /**
     * Fills the caller's map in place and returns that same instance; null model fields are
     * skipped, so any existing entry under that key is left untouched.
     */
    override fun getPretty(resultJson: MutableMap<String, String>): MutableMap<String, String> {
        accessibilityModel.boldTextEnabled?.let {
            resultJson[getKey(AccessibilityEnum.BoldTextEnabled)] = it
        }

        //Assistive Touch
        accessibilityModel.assistiveTouchRunning?.let {
            resultJson[getKey(AccessibilityEnum.AssistiveTouchRunning)] = it
        }

        accessibilityModel.shaketoUndoEnabled?.let {
            resultJson[getKey(AccessibilityEnum.ShaketoUndoEnabled)] = it
        }

        accessibilityModel.reduceMotionEnabled?.let {
            resultJson[getKey(AccessibilityEnum.ReduceMotionEnabled)] = it
        }

        accessibilityModel.darkerSystemColorsEnabled?.let {
            resultJson[getKey(AccessibilityEnum.DarkerSystemColorsEnabled)] = it
        }

        accessibilityModel.reduceTransparencyEnabled?.let {
            resultJson[getKey(AccessibilityEnum.ReduceTransparencyEnabled)] = it
        }

        accessibilityModel.closedCaptioningEnabled?.let {
            resultJson[getKey(AccessibilityEnum.ClosedCaptioningEnabled)] = it
        }

        return resultJson
    }

    override fun captureData(activity: AppCompatActivity?, callbackGeneric: Interfaces.CallbackGeneric) {
        // The cast throws ClassCastException if a callback of another kind is passed.
        this.callback = callbackGeneric as Interfaces.AccessibilityCallbackGeneric

        // Null when the activity is null or the reflection lookup fails, otherwise "true" or
        // "false".
        accessibilityModel.highTextContrastEnabled =
            activity?.applicationContext?.let { context ->
                getHighTextContrastEnabledByReflection(context)
            }
        activity?.baseContext?.let {
            isAccessibilityServiceEnabled(it)
        }

        // Needs a non-null activity: a null here fails the cast to the non-null
        // AccessibilityManager type with an exception.
        val accessibilityManager =
            activity?.baseContext?.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
        val isAccessibilityEnabled = accessibilityManager.isEnabled
        val services =
            accessibilityManager.installedAccessibilityServiceList

        accessibilityModel.touchExplorationEnabled =
            accessibilityManager.isTouchExplorationEnabled.toString()

        // Matching is by the suffix of the settings activity class name, e.g. a name ending in
        // TalkBackPreferencesActivity sets talkBackEnabled; a service matching neither suffix
        // changes nothing, and null entries are skipped by the safe calls.
        services.forEach {
            if (it?.settingsActivityName?.endsWith("TalkBackPreferencesActivity") == true) {
                accessibilityModel.talkBackEnabled = "true"
            } else if (it?.settingsActivityName?.endsWith("UniversalSwitchSettingsActivity") == true) {
                accessibilityModel.universalSwitchEnabled = "true"
            }
        }

        // Only logs the magnification setting; nothing is stored in the model.
        displayMagnification(activity)

        (this.callback as Interfaces.AccessibilityCallbackGeneric?)?.onAccessibility(
            accessibilityModel
        )
        // The callback was already invoked synchronously, so clearing it and cancelling any timer
        // prevents a second report.
        this.callback = null
        countDownTimer?.cancel()
    }

    override fun requestPermissions() {
        // Nothing to do
    }

    /**
     * Reports Denied regardless of the activity.
     */
    override fun userConsentProvided(activity: AppCompatActivity?): DeviceRiskUserConsentStatus {
        return DeviceRiskUserConsentStatus.Denied
    }

    /**
     * True when any enabled service, of any feedback type, belongs to the calling app's own
     * package, comparing each service's package name with context.packageName.
     */
    private fun isAccessibilityServiceEnabled(context: Context): Boolean {
        val accessibilityManager =
            context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
        val serviceInfos =
            accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
        for (serviceInfo in serviceInfos) {
            val enabledServiceInfo = serviceInfo.resolveInfo.serviceInfo
            if (enabledServiceInfo.packageName == context.packageName) return true
        }
        return false
    }

    /**
     * Settings.Secure.getInt without a default throws SettingNotFoundException when the key is
     * absent; that, and the NullPointerException from a null activity, land in the catch and are
     * only logged.
     */
    private fun displayMagnification(activity: AppCompatActivity?) {
        try {
            val i = Settings.Secure.getInt(
                activity!!.contentResolver,
                "accessibility_display_magnification_enabled"
            )
            Log.w("TAG", "i = $i")
        } catch (e: java.lang.Exception) {
            Log.w("FAIL", "accessibility_display_magnification_enabled :" + e.message)
        }
    }

    /**
     * Looks the method up by name at runtime; returns null when it is missing, the call throws, or
     * the result is not a Boolean, otherwise "true" or "false".
     */
    private fun getHighTextContrastEnabledByReflection(context: Context): String? {
        val accessibilityManager =
            context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
        val clazz: Class<AccessibilityManager> =
            accessibilityManager.javaClass
        var method: Method
        var result: Any?
        try {
            // An empty parameter-type array selects the no-argument overload.
            method =
                clazz.getMethod("isHighTextContrastEnabled", *arrayOfNulls<Class<*>?>(0))
        } catch (e: NoSuchMethodException) {
            Log.w("FAIL", "isHighTextContrastEnabled not found in AccessibilityManager")
            return null
        }
        try {
            result =
                method.invoke(accessibilityManager, *arrayOfNulls(0))
            // The is-check also smart-casts result, so the final toString yields the Boolean's
            // text.
            if (result !is Boolean) {
                return null
            }
        } catch (e: java.lang.Exception) {
            Log.d("fail", "isHighTextContrastEnabled invoked with an exception" + e.message)
            return null
        }
        return result.toString()
    }
}

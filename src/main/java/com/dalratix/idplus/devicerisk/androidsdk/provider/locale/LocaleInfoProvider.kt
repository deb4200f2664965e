/*
 * Reads the device's default locale, time zone, enabled keyboard subtypes and preferred languages
 * into one LocaleInfoModel, reports it through a locale callback, and flattens it into a string
 * map. captureData must run first: it fills the shared model, passes it to the callback, then
 * clears the callback and cancels the timer. getPretty later reads that same model and writes only
 * non-null fields, using getKey for the map keys. A null activity leaves keyboards as an empty
 * string and preferred languages as null.
 */
package com.dalratix.idplus.devicerisk.androidsdk.provider.locale

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.LocaleList
import android.util.Log
import android.view.inputmethod.InputMethodManager
import android.view.inputmethod.InputMethodSubtype
import androidx.appcompat.app.AppCompatActivity
import com.dalratix.idplus.devicerisk.androidsdk.Interfaces
import com.dalratix.idplus.devicerisk.androidsdk.model.LocaleInfoModel
import com.dalratix.idplus.devicerisk.androidsdk.provider.Provider
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class LocaleInfoProvider(name: String): Provider(name) {

    /**
     * Each constant names one output field; getKey turns it into the map key written by getPretty.
     */
    enum class LocaleInfoEnum{
        AvailableIdentifiers,
        LanguageCode, // iso639-1
        RegionCode, // iso3166-1
        ScriptCode, // iso15924
        Calendar,
        VariantCode,
        TimeZone,
        TimeZoneOffset,
        Keyboards,
        UserPreferredLanguages
    }

    private val localeInfoModel = LocaleInfoModel()

    override fun requestPermissions() {
        // No permissions required for this Provider
    }

    /**
     * Consent is reported as granted whatever activity is passed, since nothing here needs a
     * permission.
     */
    override fun userConsentProvided(activity: AppCompatActivity?) = DeviceRiskUserConsentStatus.Granted

    override fun captureData(activity: AppCompatActivity?, callbackGeneric: Interfaces.CallbackGeneric){
        // The cast throws ClassCastException if a different callback type is passed; that
        // exception is not caught below.
        this.callback = callbackGeneric as Interfaces.LocaleInfoCallbackGeneric

        // Only NullPointerException is caught, so fields set before a failure are kept and the
        // callback still receives the partly filled model.
        try {
            val locale = Locale.getDefault()
            val gmtCalendar: Calendar =
                Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault())
            gmtCalendar.time
            val date = SimpleDateFormat("Z")

            Locale.setDefault(locale)

            localeInfoModel.availableIdentifiers = ArrayList<String>()
            // Region and variant are lowercased, so a locale of en_US stores "en" and "us"; empty
            // parts become null so getPretty can skip them.
            localeInfoModel.languageCode = locale.language.lowercase(Locale.getDefault())
            localeInfoModel.regionCode = if(locale.country != "") locale.country.lowercase(Locale.getDefault()) else null
            localeInfoModel.scriptCode = if(locale.script != "") locale.script else null
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Below API 26 this method does not set calendar.
                localeInfoModel.calendar = gmtCalendar.calendarType
            }
            localeInfoModel.variantCode = if(locale.displayVariant != "") locale.displayVariant.lowercase(Locale.getDefault()) else null
            localeInfoModel.timeZone = TimeZone.getDefault().id
            // getOffset includes daylight saving at the current instant, and the sign is flipped,
            // so UTC+2 gives 7200000 ms, then -7200 s, then "-120" minutes; UTC+5:45 gives "-345".
            localeInfoModel.timeZoneOffSet = "${-1 * ((TimeZone.getDefault().getOffset(Date().time)) )/1000/60}" // GMT_offset
            localeInfoModel.keyboards = getKeyboards(activity)
            localeInfoModel.userPreferredLanguages = getLanguagePref(activity)
        }
        catch (e: NullPointerException){
            e.printStackTrace()
        }

        (this.callback as Interfaces.LocaleInfoCallbackGeneric?)?.onLocaleInfo(localeInfoModel)
        this.callback = null
        this.countDownTimer?.cancel()
    }

    /**
     * Returns a comma-joined list with one entry per enabled keyboard-mode subtype, or an empty
     * string when there is no activity or input method service.
     */
    private fun getKeyboards(activity: AppCompatActivity?): String {
        var keybStr = ""
        val imeManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        val enabledInputMethodList = imeManager?.enabledInputMethodList
        if(imeManager != null && enabledInputMethodList != null){
            for (imi in enabledInputMethodList) {
                val subtypes: List<InputMethodSubtype> =
                    imeManager.getEnabledInputMethodSubtypeList(imi, true)
                for (ims in subtypes) {
                    if (ims.mode == "keyboard") {
                        val hw_lang = ims.locale.toString()
                        // A subtype locale such as "en_US" becomes the tag "en-US", so the entry
                        // reads "English@hw=en_US" in an English default locale.
                        val keybLocale = Locale.forLanguageTag(hw_lang.replace("_", "-"))
                        if (keybStr.isNotEmpty()) {
                            keybStr += ","
                        }
                        keybStr += keybLocale.displayLanguage + "@hw=" + hw_lang
                    }
                }
            }
        }
        return keybStr
    }

    private fun getLanguagePref(activity: Activity?): String? {
        val localelist: LocaleList? = activity?.resources?.configuration?.locales

        // Strips the list's brackets and lowercases it, so "[en_US,fr_FR]" becomes "en_us,fr_fr".
        // Without a list it is null and left out.
        return localelist?.toString()?.replace("[","")?.replace("]","")?.lowercase(Locale.getDefault())
    }

    /**
     * Builds the value for the "language" key: language plus region ("en-us"), else language plus
     * variant, else the language alone.
     */
    private fun getLanguage(): String {

        val regionCode = localeInfoModel.regionCode;
        if( regionCode != null){
            return localeInfoModel.languageCode.toString() + "-" + regionCode?.lowercase(Locale.getDefault())
        }
        else if ( localeInfoModel.variantCode != null){
            return localeInfoModel.languageCode.toString() + "-" + localeInfoModel.variantCode?.lowercase(Locale.getDefault())
        }
        else {
            return localeInfoModel.languageCode.toString().lowercase(Locale.getDefault())
        }
    }

    override fun getPretty(resultJson: MutableMap<String, String>): MutableMap<String, String> {
        Log.i("LocaleInfoProvider", "Calling - getPretty")
        try {
            // An empty list adds no key; a null list throws here, before any key is written, so
            // the map is returned unchanged.
            val availableIdentifiers = localeInfoModel.availableIdentifiers?.size ?: throw NullPointerException()
            if ( availableIdentifiers > 0){
                resultJson.put(getKey(LocaleInfoEnum.AvailableIdentifiers), localeInfoModel.availableIdentifiers.toString())
            }

            resultJson.put(getKey(LocaleInfoEnum.LanguageCode), getLanguage())

            localeInfoModel.regionCode?.let { resultJson.put(getKey(LocaleInfoEnum.RegionCode), it)}
            localeInfoModel.scriptCode?.let { resultJson.put(getKey(LocaleInfoEnum.ScriptCode), it)}
            localeInfoModel.calendar?.let { resultJson.put(getKey(LocaleInfoEnum.Calendar), it)}
            localeInfoModel.variantCode?.let { resultJson.put(getKey(LocaleInfoEnum.VariantCode), it)}
            localeInfoModel.timeZone?.let { resultJson.put(getKey(LocaleInfoEnum.TimeZone), it)}
            localeInfoModel.timeZoneOffSet?.let { resultJson.put(getKey(LocaleInfoEnum.TimeZoneOffset), it)}
            localeInfoModel.keyboards?.let { resultJson.put(getKey(LocaleInfoEnum.Keyboards), it)}
            localeInfoModel.userPreferredLanguages?.let { resultJson.put(getKey(LocaleInfoEnum.UserPreferredLanguages), it)}
        }
        catch (e: Exception){
            Log.e("LocaleInfoProvider", "Ex in getPretty: " + e.localizedMessage)
        }

        return resultJson
    }

    /**
     * LanguageCode maps to "language", which getPretty fills with the combined tag from
     * getLanguage rather than the raw language code.
     */
    fun getKey(value: LocaleInfoEnum ) :String {
        return when (value){
            LocaleInfoEnum.AvailableIdentifiers -> "locale_availableIdentifiers"
            LocaleInfoEnum.LanguageCode -> "language"
            LocaleInfoEnum.RegionCode -> "locale_regionCode"
            LocaleInfoEnum.ScriptCode -> "locale_scriptCode"
            LocaleInfoEnum.Calendar -> "locale_calendar"
            LocaleInfoEnum.VariantCode -> "locale_variantCode"
            LocaleInfoEnum.TimeZone -> "timezone"
            LocaleInfoEnum.TimeZoneOffset -> "timezoneOffset"
            LocaleInfoEnum.Keyboards -> "locale_keyboards"
            LocaleInfoEnum.UserPreferredLanguages -> "locale_userPreferredLanguages"
        }
    }
}

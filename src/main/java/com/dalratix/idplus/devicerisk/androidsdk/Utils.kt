/*
 * Holds stateless helpers for the SDK: combining boolean LiveData sources with AND, timestamped
 * logging, license key checks, device naming, text and country-code formatting, and image metadata
 * extraction. Date strings in several layouts are parsed into DocumentDateBarcode by the parser
 * that matches their layout. They are then turned back into yyyy-MM-dd strings. Those formatters
 * widen two-digit years against the current calendar year, so their results depend on when they
 * run.
 */
package com.dalratix.idplus.devicerisk.androidsdk

import android.graphics.Paint
import android.os.Build
import android.text.TextUtils
import android.util.Log
import android.widget.TextView
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import com.drew.imaging.ImageMetadataReader
import com.drew.imaging.ImageProcessingException
import com.drew.metadata.Directory
import com.drew.metadata.Metadata
import com.drew.metadata.Tag
import com.dalratix.idplus.devicerisk.androidsdk.model.DocumentDateBarcode
import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

private const val BARCODE_DATE_FORMAT = "yyyyMMdd"
private const val BARCODE_DATE_FORMAT_PRINT = "yyyy-MM-dd"
private const val DATE_FORMAT = "MM/dd/yyyy"

/**
 * Each source's latest value is kept at its index, starting at false, so the result stays false
 * until every source has emitted true. With an empty list no source ever fires, so the result
 * stays at its initial false rather than the true that all() gives on an empty list.
 */
internal fun mergeBooleanWithAnd(liveDatas: List<LiveData<Boolean>>): LiveData<Boolean> {
    val result: MediatorLiveData<Boolean> = MediatorLiveData()
    result.value = false
    val booleanValues = liveDatas.map { false }.toMutableList()

    fun update() {
        // postValue lets the update run from any thread, but values posted quickly can merge into
        // one delivery.
        result.postValue(booleanValues.all { it })
    }

    liveDatas.forEachIndexed { index, liveData ->
        result.addSource(liveData) {
            booleanValues[index] = it
            update()
        }
    }
    return result
}

/**
 * The JvmName keeps this extension from getting the same JVM signature as the function above that
 * takes a List.
 */
@JvmName("mergeListWithAnd")
internal fun List<LiveData<Boolean>>.mergeBooleanWithAnd(): LiveData<Boolean> = mergeBooleanWithAnd(this)

internal fun mergeBooleanWithAnd(vararg liveDatas: LiveData<Boolean>): LiveData<Boolean> =
    mergeBooleanWithAnd(liveDatas.asList())

internal inline fun logSDK(
    tag: String,
    message: String
) {
    // ISO_INSTANT needs API 26 (O); on older devices the message is logged without a timestamp.
    val data = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        DateTimeFormatter.ISO_INSTANT.format(Instant.now())
    } else {
        ""
    }
    Log.e(tag, "$message $data")
}

/**
 * Reads a MM/dd/yyyy string using the positions of MM and dd in DATE_FORMAT. For example,
 * "12/25/2021" gives month "12", day "25" and year "2021". A string that is too short makes
 * substring throw, and the result is then "0", "0", "0".
 */
internal fun String.getDocumentDateBarcode(): DocumentDateBarcode {
    return try {
        val month = DATE_FORMAT.indexOf("MM")
        val day = DATE_FORMAT.indexOf("dd")
        val year = takeLast(4)

        DocumentDateBarcode(year, substring(month, month + 2), substring(day, day + 2))
    } catch (exception: Exception) {
        DocumentDateBarcode("0", "0", "0")
    }
}

internal fun DocumentDateBarcode.toString() = "$year-$month-$day"

internal fun Date.toDocumentDateBarcode(): DocumentDateBarcode {
    val calendar = Calendar.getInstance()
    calendar.time = this

    val year = String.format("%04d", calendar[Calendar.YEAR])
    // Calendar.MONTH counts from zero, so one is added to get 1 to 12.
    val month = String.format("%02d", calendar[Calendar.MONTH] + 1)
    val day = String.format("%02d", calendar[Calendar.DAY_OF_MONTH])
    return DocumentDateBarcode(year, month, day)
}

internal fun String.parseDateBarcode(): DocumentDateBarcode {
    val year = this.substring(0, 4)
    val month: String
    val day: String
    // Uses the first four characters to pick the layout. "12252021" starts with 1225, which is at
    // most 1300, so it is read as MMddyyyy. "20211225" starts with 2021, so it is read as
    // yyyyMMdd.
    val dateBarcode = if (year.toInt() <= 1300) {
        // 12252021
        month = this.substring(0, 2)
        day = this.substring(2, 4)
        val barcodeYear = this.substring(4, 8) // year
        DocumentDateBarcode(barcodeYear, month, day)
    } else {
        // 20211225
        val barcodeYear = this.substring(0, 4) // year
        month = this.substring(4, 6)
        day = this.substring(6, 8)
        DocumentDateBarcode(barcodeYear, month, day)
    }

    return dateBarcode
}

internal fun String.DOByymmddToDocumentDateBarcode(): DocumentDateBarcode {
    var year = this.substring(0, 2) // year
    val calendar: Calendar = Calendar.getInstance()
    // A two-digit year later than the current one belongs to the previous century
    if ((year.toInt() <= 1900) || (year.toInt() > calendar.get(Calendar.YEAR))) {
        // A two-digit year moves to the 1900s only if adding 2000 would place it after the current
        // year. For example, 99 would give 2099, so it becomes 1999, while 05 becomes 2005.
        if ((year.toInt() + 2000 > calendar.get(Calendar.YEAR))) {
            year = ((year.toInt() + 1900).toString())
        } else {
            year = ((year.toInt() + 2000).toString())
        }
    }
    val month = this.substring(2, 4)
    val day = this.substring(4, 6)
    val dateBarcode = DocumentDateBarcode(year, month, day)

    return dateBarcode
}

internal fun String.yymmddToDocumentDateBarcode(): DocumentDateBarcode {
    var year = this.substring(0, 2) // year

    val calendar: Calendar = Calendar.getInstance()
    // A two-digit year always passes this test and gets 2000 added. For example, "991231" gives
    // year "2099".
    if ((year.toInt() <= 1900) || (year.toInt() > calendar.get(Calendar.YEAR))) {
        year = ((year.toInt() + 2000).toString())
    }

    val month = this.substring(2, 4)
    val day = this.substring(4, 6)
    val dateBarcode = DocumentDateBarcode(year, month, day)
    return dateBarcode
}

internal fun DocumentDateBarcode.documentDateToString(): String? {
    return try {
        val calendar = Calendar.getInstance()
        // Years from 1901 up to the current year are kept as they are. Any other value is treated
        // as two digits and widened as in DOByymmddToDocumentDateBarcode.
        val year: Int = if (!((year.toInt() <= 1900) || (year.toInt() > calendar.get(Calendar.YEAR)))) {
            year.toInt()
        } else if ((year.toInt() + 2000 > calendar.get(Calendar.YEAR))) {
            (year.toInt() + 1900)
        } else {
            (year.toInt() + 2000)

        }
        // Only the date fields are set, so the time of day stays at now; it does not appear in the
        // output. Non-numeric parts throw NumberFormatException, and the function then returns
        // null.
        calendar.set(year, month.toInt() - 1, day.toInt())
        val sdf = SimpleDateFormat(BARCODE_DATE_FORMAT_PRINT, Locale.getDefault())
        val result = sdf.format(calendar.time)
        result
    } catch (e: Exception) {
        null
    }
}

/**
 * Applies the same year widening as documentDateToString, but returns only the year, or null when
 * the year is not numeric.
 */
internal fun DocumentDateBarcode.getYearFromDocumentDate(): Int? {
    return try {
        val calendar = Calendar.getInstance()
        if (!((year.toInt() <= 1900) || (year.toInt() > calendar.get(Calendar.YEAR)))) {
            year.toInt()
        } else if ((year.toInt() + 2000 > calendar.get(Calendar.YEAR))) {
            (year.toInt() + 1900)
        } else {
            (year.toInt() + 2000)
        }
    } catch (e: Exception) {
        null
    }
}

/**
 * Builds the same yyyy-MM-dd string as documentDateToString, with the same year rules and the same
 * null on bad input, but this one is public.
 */
fun DocumentDateBarcode.documentDateBarcodeToAPIString(): String? {
    return try {
        val calendar = Calendar.getInstance()
        val year: Int = if (!((year.toInt() <= 1900) || (year.toInt() > calendar.get(Calendar.YEAR)))) {
            year.toInt()
        } else if ((year.toInt() + 2000 > calendar.get(Calendar.YEAR))) {
            (year.toInt() + 1900)
        } else {
            (year.toInt() + 2000)

        }

        calendar.set(year, month.toInt() - 1, day.toInt())
        val sdf = SimpleDateFormat(BARCODE_DATE_FORMAT_PRINT, Locale.getDefault())
        val result = sdf.format(calendar.time)
        result
    } catch (e: Exception) {
        null
    }
}

internal fun TextView.setCountdownText(millisUntilFinished: Long) {
    // Rounds to the nearest whole second. For example, 1499 ms shows "1" and 1500 ms shows "2".
    this.text = (millisUntilFinished / 1000.0).roundToInt().toString()
}

internal fun verifyIdPlusKey(clientApiKey: String?): String? {
    // Only null counts as missing; an empty key passes. The function returns an error message, or
    // null when the key is present.
    val missingKey = if (clientApiKey == null) "idPlusAuthKey" else ""
    if (missingKey != "") {
        return "LicenseValidationError: Missing $missingKey"
    }
    return null
}

internal fun verifyDalratixPublicKey(clientApiKey: String? = null): String? {
    val missingKey = if (clientApiKey == null) "dalratixPublicKey" else ""
    if (missingKey != "") {
        return "LicenseValidationError: Missing $missingKey"
    }
    return null
}


@Suppress("HardwareIds")
fun getDeviceName(): String {
    val manufacturer = Build.MANUFACTURER
    val model = Build.MODEL
    // The match is case-sensitive. A model that already begins with the manufacturer name is shown
    // alone, so the name is not printed twice.
    return if (model.startsWith(manufacturer)) {
        capitalize(model)
    } else {
        capitalize(manufacturer) + " " + model
    }
}

/**
 * Upper-cases the first letter of the string and the first letter after each whitespace. The flag
 * stays set across non-letters, so "1abc def" becomes "1Abc Def".
 */
fun capitalize(str: String): String {
    if (TextUtils.isEmpty(str)) {
        return str
    }
    val arr = str.toCharArray()
    var capitalizeNext = true
    val phrase = StringBuilder()
    for (c in arr) {
        if (capitalizeNext && Character.isLetter(c)) {
            phrase.append(Character.toUpperCase(c))
            capitalizeNext = false
            continue
        } else if (Character.isWhitespace(c)) {
            capitalizeNext = true
        }
        phrase.append(c)
    }
    return phrase.toString()
}

fun TextView.underline() {
    paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
}

/**
 * Maps an ISO 3166 alpha-3 code to alpha-2 by scanning every country, so "USA" gives "US". An
 * unmatched code is returned unchanged, and null gives "".
 */
fun String?.getIso(): String {
    for (countryCode in Locale.getISOCountries()) {
        val locale = Locale("en", countryCode)
        if (this == locale.isO3Country) {
            return locale.country
        }
    }

    return this ?: ""
}

fun Double.extractNumber(): String {
    // Fixed-point output with 14 decimals avoids scientific notation. For example, 1.0E-5 becomes
    // "0.00001000000000".
    return String.format("%.14f", this)
}

fun getDate(timeInMillis: Long): String {
    val date = Date(timeInMillis)
    // Uses English day and month names and the device's default time zone, for example "Sat, 25
    // Dec 2021 14:30:00 +0100".
    val formatter = SimpleDateFormat(
        "EEE, dd MMM yyyy HH:mm:ss Z",
        Locale.ENGLISH
    )
    return formatter.format(date)
}

@Throws(ImageProcessingException::class, IOException::class)
fun extractExifData(data: ByteArray, name: String): MutableList<Pair<String, String>> {
    val exifDataList: MutableList<Pair<String, String>> = mutableListOf()
    val metadata: Metadata = ImageMetadataReader.readMetadata(BufferedInputStream(ByteArrayInputStream(data)), data.size.toLong())
    for (directory: Directory in metadata.directories) {
        for (tag: Tag in directory.tags) {
            // Keys combine the lowercased name with the tag name in snake case. For example, name
            // "Front" and tag "Image Width" give "front_image_width". The list keeps every entry,
            // so the same tag name in two directories yields duplicate keys.
            val key = "${name.lowercase()}_${tag.tagName.toString().replace(" ", "_").lowercase()}"
            val value = tag.description
            exifDataList.add(key to value)
        }
    }
    return exifDataList
}

@Throws(ImageProcessingException::class, IOException::class)
@JvmName("extractImageExifData")
fun ByteArray.extractExifData(name: String): MutableList<Pair<String, String>> = extractExifData(this, name)

/*
 * Robolectric tests that fix the outputs of the SDK's string, device and date helpers for known
 * inputs. They cover LZString base64 compression of keys, word capitalising, country and size
 * formatting, and the JSON escaping of error messages. They also cover the fallbacks that device
 * queries and sensor providers give for a null activity, and the parsing of barcode dates into the
 * API's yyyy-MM-dd form. Each test calls the helpers directly, so tests share no state and need no
 * order.
 */
package com.dalratix.idplus.devicerisk.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dalratix.idplus.devicerisk.androidsdk.model.DalratixSdkError;
import com.dalratix.idplus.devicerisk.androidsdk.model.DocumentDateBarcode;
import com.dalratix.idplus.devicerisk.androidsdk.provider.Provider.DeviceRiskUserConsentStatus;
import com.dalratix.idplus.devicerisk.androidsdk.provider.motion.GyroscopeSensorProvider;
import com.dalratix.idplus.devicerisk.androidsdk.provider.pedometer.PedometerSensorProvider;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
  @Test
  public void apiKeyIsCompressedAsLzStringDoes() {
    assertEquals("MYGwlgpgdgLgtAawgTyA", LZString.INSTANCE.compressToBase64("client-key"));
    assertEquals("JoeQqgSg+gygIgaSggosIA==", LZString.INSTANCE.compressToBase64("YOUR_SDK_KEY"));
    assertEquals("BIUwNmD2A0AEDukBOYAmBCWoIwctmgoICCwgIJiAsgRPaDq2kA==",
        LZString.INSTANCE.compressToBase64("Hello, world! Hello, world! \u0105\u010d\u0119 \u6f22\u5b57"));
    // Empty input still encodes to a non-empty string, while null gives an empty string, so the
    // two cases stay distinct.
    assertEquals("Q===", LZString.INSTANCE.compressToBase64(""));
    assertEquals("", LZString.INSTANCE.compressToBase64(null));
  }

  @Test
  public void textHelpers() throws Exception {
    // Each space-separated word has its first character upper-cased, so "1st" becomes "1St"
    // because only the leading digit is touched.
    assertEquals("Samsung Galaxy 1St", UtilsKt.capitalize("samsung galaxy 1st"));
    // A known three-letter code maps to its two-letter form, and an unknown one comes back
    // unchanged.
    assertEquals("GB", UtilsKt.getIso("GBR"));
    assertEquals("XYZ", UtilsKt.getIso("XYZ"));
    // 1536 bytes is 1.5 × 1024, so it prints with one decimal and a "Kb" suffix, while
    // bytesToHumanGB gives whole gigabytes, so 2 × 1024³ gives "2".
    assertEquals("1.5 Kb", DeviceUtilsKt.bytesToHuman(1536L));
    assertEquals("2", DeviceUtilsKt.bytesToHumanGB(2L * 1024 * 1024 * 1024));
    // The message holds quotes, a backslash and a newline, and parsing toJSON back with JSONObject
    // proves each is escaped so the text survives the round trip.
    String message = "key \"a\\b\"\nrefused";
    assertEquals(message, new JSONObject(new DalratixSdkError(message).toJSON()).getString("message"));
  }

  @Test
  public void sourcesWithoutAnActivityAnswerUnknown() {
    assertNull(DeviceUtilsKt.getUserInterfaceIdiom(null));
    assertEquals("0", DeviceUtilsKt.getDeviceRam(null));
    assertEquals(DeviceRiskUserConsentStatus.Unknown, new GyroscopeSensorProvider("gyroscope").userConsentProvided(null));
    assertEquals(DeviceRiskUserConsentStatus.Unknown, new PedometerSensorProvider("pedometer").userConsentProvided(null));
  }

  @Test
  public void documentDates() {
    // Month-day-year and year-month-day input both parse to the same date.
    DocumentDateBarcode us = UtilsKt.parseDateBarcode("12252021");
    assertEquals("2021-12-25", UtilsKt.documentDateBarcodeToAPIString(us));
    DocumentDateBarcode iso = UtilsKt.parseDateBarcode("20211225");
    assertEquals("2021-12-25", UtilsKt.documentDateBarcodeToAPIString(iso));
    // A six-digit yymmdd value expands the two-digit year 30 to 2030, and a built barcode with
    // year "10" renders as 2010.
    assertEquals("2030", UtilsKt.yymmddToDocumentDateBarcode("300115").getYear());
    assertEquals("2010-01-15", UtilsKt.documentDateBarcodeToAPIString(new DocumentDateBarcode("10", "01", "15")));
  }
}

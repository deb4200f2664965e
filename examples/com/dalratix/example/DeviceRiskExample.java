/*
 * Runs the device risk SDK end to end under Robolectric against a local IngestionService, and
 * prints what each upload sent and what the app's callback received. device prepares the shadowed
 * device once. Four DeviceRiskManager runs then share that activity and the one ingestion server:
 * a full run that mixes passed-in readings with a sensor event and a location fix, a second run
 * whose upload is read back for its sessionId, a run with setUUID, and a run after the server is
 * closed. Each run calls setTracker first, then hands over readings, then calls sendData. A
 * separate Outcome per run lets the test wait for that run's result or error.
 */
package com.dalratix.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import androidx.ads.identifier.AdvertisingIdClient;
import androidx.appcompat.app.AppCompatActivity;

import com.dalratix.idplus.devicerisk.androidsdk.model.AccelerometerModel;
import com.dalratix.idplus.devicerisk.androidsdk.model.GravityModel;
import com.dalratix.idplus.devicerisk.androidsdk.model.GyroscopeModel;
import com.dalratix.idplus.devicerisk.androidsdk.model.LocationModel;
import com.dalratix.idplus.devicerisk.androidsdk.model.MagnetometerModel;
import com.dalratix.idplus.devicerisk.androidsdk.model.PedometerModel;
import com.dalratix.idplus.devicerisk.androidsdk.model.RotationModel;
import com.dalratix.idplus.devicerisk.androidsdk.model.UploadResult;
import com.dalratix.idplus.devicerisk.androidsdk.sensors.DeviceRiskManager;
import com.dalratix.idplus.devicerisk.androidsdk.sensors.DeviceRiskManager.DeviceRiskDataSourcesEnum;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import replacements.IngestionService;

/** An app's activity and the device's part for the device risk SDK. */
@RunWith(RobolectricTestRunner.class)
public class DeviceRiskExample {
  /**
   * Thirteen sources, enabled together in the first two runs; the later runs enable only Device.
   * Arrays.asList gives a fixed-size list, so adding or removing entries at run time throws
   * UnsupportedOperationException.
   */
  public static final List<DeviceRiskDataSourcesEnum> ALL_SOURCES = Arrays.asList(DeviceRiskDataSourcesEnum.Device,
      DeviceRiskDataSourcesEnum.Accelerometer, DeviceRiskDataSourcesEnum.Magnetometer, DeviceRiskDataSourcesEnum.Gyroscope,
      DeviceRiskDataSourcesEnum.Gravity, DeviceRiskDataSourcesEnum.Rotation, DeviceRiskDataSourcesEnum.MotionProximity,
      DeviceRiskDataSourcesEnum.Location, DeviceRiskDataSourcesEnum.Pedometer, DeviceRiskDataSourcesEnum.Advertising,
      DeviceRiskDataSourcesEnum.Locale, DeviceRiskDataSourcesEnum.Network, DeviceRiskDataSourcesEnum.Exif);

  /** The app's callback: the upload's result or error. */
  public static class Outcome implements DeviceRiskManager.DataUploadCallback {
    /**
     * Both fields are volatile, so a value written by whichever thread runs the callback is seen
     * by the thread evaluating the await condition. Until a callback stores something, both stay
     * null.
     */
    public volatile UploadResult result;
    public volatile String error;

    @Override
    public void dataUploadFinished(UploadResult uploadResult) {
      result = uploadResult;
    }

    @Override
    public void onError(DeviceRiskManager.DalratixSDKErrorType errorType, String errorMessage) {
      // Joins the error type and the message with ": ", so type T and message m give "T: m". A
      // non-null string here ends await even when no result arrives.
      error = errorType + ": " + errorMessage;
    }

    /**
     * Hands Host.await a condition that turns true once either callback has stored something, then
     * returns this so a caller can chain, as in second.await().result.
     */
    public Outcome await() {
      Host.await(() -> result != null || error != null);
      return this;
    }
  }

  /** The device: its sensors, location and ad service, and the app's granted permissions. */
  public static void device(AppCompatActivity activity) {
    // Each of the eight sensor types is registered with the shadow SensorManager so
    // getDefaultSensor can return it. run relies on this when it sends an event from the
    // accelerometer.
    SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
    for (int type : new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_GRAVITY,
        Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_PROXIMITY, Sensor.TYPE_STEP_COUNTER, Sensor.TYPE_STEP_DETECTOR}) {
      shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
    }
    // Granted on the application's shadow, so permission checks made through this application
    // report these two as held.
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_NETWORK_STATE);
    // GPS is enabled here, and run later pushes its location fix through this same provider.
    shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    // A fixed ANDROID_ID, written into the secure settings that Settings.Secure.getString reads
    // back.
    Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1e0d6c3b2f4e71");
    // Set once here, so all four runs in run share this advertising id setting.
    AdvertisingIdClient.setProvider("38400000-8cf0-11bd-b23e-10b96e40000d");
  }

  /** Readings passed in by the app instead of read from the sensors. */
  public static void passReadings(DeviceRiskManager manager) {
    // The accelerometer slot is null, so in the first run accelerometer data has to come from the
    // device sensor event that run sends. The other four motion readings are fixed values, and the
    // final "5.0" is passed as given.
    manager.passMotionData(null, new MagnetometerModel(12.5, -3.0, 40.25), new GravityModel(0.1, 9.7, 0.2),
        new GyroscopeModel(0.01, 0.02, 0.03), new RotationModel(0.5, 0.25, 0.125), "5.0");
    // The step count is passed as a string.
    manager.passPedometerData(new PedometerModel("42"));
  }

  /** A JPEG holding only an EXIF block with the camera's make. */
  public static byte[] jpegWithExif(String make) {
    // The EXIF ASCII value must end in NUL, so "ExampleCam" becomes 11 bytes.
    byte[] value = (make + "\0").getBytes(StandardCharsets.US_ASCII);
    // 26 bytes of fixed structure come before the value: the 8-byte TIFF header, a 2-byte entry
    // count, one 12-byte IFD entry and a 4-byte next-IFD offset. With "ExampleCam" the buffer is
    // 26 + 11 = 37 bytes. Little-endian order matches the "II" byte order mark written next.
    ByteBuffer tiff = ByteBuffer.allocate(26 + value.length).order(ByteOrder.LITTLE_ENDIAN);
    // Writes the TIFF header ("II", 42, first IFD at offset 8), then one entry: tag 0x010F (Make),
    // type 2 (ASCII), the value's byte count and the value's offset 26. A next-IFD offset of 0
    // ends the chain, and the value bytes follow.
    tiff.put(new byte[]{'I', 'I', 42, 0}).putInt(8).putShort((short) 1)
        .putShort((short) 0x010F).putShort((short) 2).putInt(value.length).putInt(26).putInt(0).put(value);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The APP1 length counts its own 2 length bytes, the 6-byte "Exif\0\0" header and the TIFF
    // block, but not the marker: 2 + 6 + 37 = 45.
    int length = 2 + 6 + tiff.capacity();
    // Writes the SOI marker, the APP1 marker, then the length big-endian, so 45 becomes 0x00 and
    // 0x2D. A length above 65535 would not fit in these two bytes.
    out.write(0xFF); out.write(0xD8); out.write(0xFF); out.write(0xE1); out.write(length >> 8); out.write(length & 0xFF);
    out.writeBytes("Exif\0\0".getBytes(StandardCharsets.US_ASCII));
    out.writeBytes(tiff.array());
    // The EOI marker follows the APP1 segment directly, so the file carries no image data.
    out.write(0xFF); out.write(0xD9);
    return out.toByteArray();
  }

  @Test
  public void run() throws Exception {
    // The try-with-resources closes the ingestion service at the end even if a step throws.
    try (IngestionService ingestion = new IngestionService(0, "/v3/ingest")) {
      // Uploads go to the service's base URL plus the same path the service was created with.
      String url = ingestion.getUrl() + "/v3/ingest";
      AppCompatActivity activity = Host.startActivity();
      device(activity);

      System.out.println("== First sendData: every source, accelerometer and location from the device");
      DeviceRiskManager manager = new DeviceRiskManager("false");
      Outcome first = new Outcome();
      // This Outcome is the one whose await ends the first run; setTracker comes before the
      // readings and sendData.
      manager.setTracker("client-key", url, ALL_SOURCES, true, activity, first);
      passReadings(manager);
      manager.passDocumentVerificationData(jpegWithExif("ExampleCam"), "Front");
      manager.sendData();
      SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
      // The sensor event and the location fix are sent after sendData, and Robolectric delivers
      // them only to listeners registered at that moment.
      shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
          .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{0.5f, 9.75f, 0.25f}).build());
      Location fix = new Location(LocationManager.GPS_PROVIDER);
      fix.setLatitude(51.5072);
      fix.setLongitude(-0.1276);
      fix.setTime(1766052000000L);
      shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
      // Waits until the first run's callback reports either a result or an error.
      first.await();
      // get(0) is the first upload the service recorded, read as a JSON object for its attributes.
      System.out.println("uploaded to " + url + ", attributes: " + ingestion.getUploads().get(0).getAsJsonObject("attributes"));
      System.out.println("UploadResult: " + first.result + (first.error != null ? " error " + first.error : ""));

      System.out.println("== Second sendData: the saved session uuid is sent again");
      // A fresh manager on the same activity. As the heading says, this upload carries the session
      // uuid saved by the first run.
      DeviceRiskManager again = new DeviceRiskManager("false");
      Outcome second = new Outcome();
      again.setTracker("client-key", url, ALL_SOURCES, true, activity, second);
      passReadings(again);
      // Only an accelerometer reading is given, with nulls elsewhere, after passReadings. This run
      // sends no device events, so accelerometer and location are both passed in.
      again.passMotionData(new AccelerometerModel(9.75, 0.5, 0.25), null, null, null, null, null);
      again.passLocationData(new LocationModel("48.8566", "2.3522", "35.0", "1766052000000", "0.0", null, "5.0", null));
      again.sendData();
      // Waits on the server side for a second recorded upload before reading its sessionId at
      // index 1.
      Host.await(() -> ingestion.getUploads().size() == 2);
      System.out.println("sent sessionId: " + ingestion.getUploads().get(1).get("sessionId") + ", UploadResult: " + second.await().result);

      System.out.println("== setUUID");
      // keyed is built with "true" where the other managers get "false", and it enables only the
      // Device source.
      DeviceRiskManager keyed = new DeviceRiskManager("true");
      Outcome fourth = new Outcome();
      keyed.setTracker("client-key", url, Arrays.asList(DeviceRiskDataSourcesEnum.Device), true, activity, fourth);
      keyed.setUUID("existing-session");
      keyed.sendData();
      System.out.println("setUUID(existing-session) -> " + fourth.await().result);
      // Closed early so the next run has no server to reach; the try-with-resources close still
      // runs at the end.
      ingestion.close();

      System.out.println("== The ingestion service is down");
      DeviceRiskManager offline = new DeviceRiskManager("false");
      Outcome fifth = new Outcome();
      offline.setTracker("client-key", url, Arrays.asList(DeviceRiskDataSourcesEnum.Device), true, activity, fifth);
      offline.sendData();
      // Prints the error string the Outcome built, which is what ends this run's await when no
      // result arrives.
      System.out.println("stopped server -> " + fifth.await().error);
    }
  }
}

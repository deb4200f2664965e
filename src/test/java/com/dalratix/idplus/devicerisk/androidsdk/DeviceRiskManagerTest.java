/*
 * Robolectric tests that drive DeviceRiskManager end to end against a local IngestionService,
 * which records each upload as JSON. Each test starts a host activity and prepares the device
 * through DeviceRiskExample. It then sets a tracker with a client key, ingestion URL, data
 * sources, consent flag and an Outcome callback, passes readings, calls sendData, waits on the
 * Outcome and inspects the recorded uploads. The tests cover the attributes sent, reuse of the
 * saved session id, refused consent, repeated setTracker calls, a failed upload, a silent sensor
 * timing out, and sources left out for a missing sensor or permission.
 */
package com.dalratix.idplus.devicerisk.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.dalratix.example.DeviceRiskExample;
import com.dalratix.example.DeviceRiskExample.Outcome;
import com.dalratix.idplus.devicerisk.androidsdk.model.AccelerometerModel;
import com.dalratix.idplus.devicerisk.androidsdk.model.LocationModel;
import com.dalratix.idplus.devicerisk.androidsdk.sensors.DeviceRiskManager;
import com.dalratix.idplus.devicerisk.androidsdk.sensors.DeviceRiskManager.DeviceRiskDataSourcesEnum;
import com.google.gson.JsonObject;

import host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import replacements.IngestionService;

@RunWith(RobolectricTestRunner.class)
public class DeviceRiskManagerTest {
  private IngestionService ingestion;
  private AppCompatActivity activity;
  private String url;

  @Before
  public void setUp() throws Exception {
    // The ingestion URL is the service's base URL plus the same path the service was created with.
    ingestion = new IngestionService(0, "/v3/ingest");
    url = ingestion.getUrl() + "/v3/ingest";
    activity = Host.startActivity();
    DeviceRiskExample.device(activity);
  }

  @After
  public void tearDown() {
    // failedUploadReachesOnError closes the service earlier, so close must tolerate being called a
    // second time.
    ingestion.close();
  }

  /**
   * Tracks with consent, passes a front document image, readings, one accelerometer sample and a
   * location, sends, then blocks until the Outcome holds a result or an error.
   */
  private Outcome upload(DeviceRiskManager manager, List<DeviceRiskDataSourcesEnum> sources) throws Exception {
    Outcome outcome = new Outcome();
    manager.setTracker("client-key", url, sources, true, activity, outcome);
    // A JPEG whose EXIF make is ExampleCam, checked as dalratix_exif_front_make in the first test.
    manager.passDocumentVerificationData(DeviceRiskExample.jpegWithExif("ExampleCam"), "Front");
    DeviceRiskExample.passReadings(manager);
    manager.passMotionData(new AccelerometerModel(1.0, 2.0, 3.0), null, null, null, null, null);
    manager.passLocationData(new LocationModel("51.5", "-0.12", null, null, null, null, null, null));
    manager.sendData();
    return outcome.await();
  }

  @Test
  public void everySourceIsUploadedAndTheSessionIsSaved() throws Exception {
    Outcome outcome = upload(new DeviceRiskManager("false"), DeviceRiskExample.ALL_SOURCES);

    // The error text serves as the assertion message, so a failed upload shows its cause.
    assertNotNull(outcome.error, outcome.result);
    JsonObject attributes = ingestion.getUploads().get(0).getAsJsonObject("attributes");
    for (String key : new String[]{"osName", "motion_acceleration_x", "motion_magneticHeading_x", "motion_gyroscope_x", "motion_gravity_x",
        "motion_rotation_x", "motion_proximity", "location_latitude", "motion/pedometer", "device_advertisingID", "language",
        "network_connectionType", "dalratix_exif_front_make", "durationOfCall"}) {
      assertTrue(key + " in " + attributes, attributes.has(key));
    }
    // The accelerometer x value of 1.0 is sent as a string with fourteen decimal places.
    assertEquals("1.00000000000000", attributes.get("motion_acceleration_x").getAsString());
    assertEquals("42", attributes.get("motion/pedometer").getAsString());
    assertEquals("ExampleCam", attributes.get("dalratix_exif_front_make").getAsString());
    // The session uuid reported to the callback must match the one saved under uuidKey in the
    // manager's preferences.
    assertEquals(outcome.result.getUuid(), activity.getSharedPreferences(DeviceRiskManager.PREF_NAME, Context.MODE_PRIVATE)
        .getString(activity.getString(R.string.uuidKey), null));
  }

  @Test
  public void laterUploadsSendTheSavedOrGivenSession() throws Exception {
    List<DeviceRiskDataSourcesEnum> device = Arrays.asList(DeviceRiskDataSourcesEnum.Device);
    // The first upload's uuid is saved, and a new manager's second upload must send it as
    // sessionId.
    String first = upload(new DeviceRiskManager("false"), device).result.getUuid();
    upload(new DeviceRiskManager("false"), device);
    assertEquals(first, ingestion.getUploads().get(1).get("sessionId").getAsString());

    // Built with "true", which reaches the upload as isReact.
    DeviceRiskManager given = new DeviceRiskManager("true");
    Outcome outcome = new Outcome();
    given.setTracker("client-key", url, device, true, activity, outcome);
    // setUUID after setTracker overrides the saved session, and the callback reports the given id.
    given.setUUID("given-session");
    given.sendData();
    assertEquals("given-session", outcome.await().result.getUuid());
    assertEquals("true", ingestion.getUploads().get(2).get("isReact").getAsString());
  }

  @Test
  public void refusedConsentCapturesAndUploadsNothing() throws Exception {
    DeviceRiskManager refused = new DeviceRiskManager("false");
    Outcome refusedOutcome = new Outcome();
    // Consent is false, so sendData must neither upload nor fill the result.
    refused.setTracker("client-key", url, Arrays.asList(DeviceRiskDataSourcesEnum.Device), false, activity, refusedOutcome);
    refused.sendData();
    // A consented upload follows, and a count of one shows that the refused manager sent nothing.
    upload(new DeviceRiskManager("false"), Arrays.asList(DeviceRiskDataSourcesEnum.Device));
    assertEquals(1, ingestion.getUploads().size());
    assertNull(refusedOutcome.result);
  }

  @Test
  public void trackingAgainUploadsOnceWithThePassedReadings() throws Exception {
    DeviceRiskManager manager = new DeviceRiskManager("false");
    Outcome outcome = new Outcome();
    List<DeviceRiskDataSourcesEnum> accelerometer = Arrays.asList(DeviceRiskDataSourcesEnum.Accelerometer);
    manager.setTracker("client-key", url, accelerometer, true, activity, outcome);
    // Calling setTracker twice must not double the upload.
    manager.setTracker("client-key", url, accelerometer, true, activity, outcome);
    manager.passMotionData(new AccelerometerModel(1.0, 2.0, 3.0), null, null, null, null, null);
    manager.sendData();
    outcome.await();
    // Waits and then drains the main looper after the first result, so a second upload, if one was
    // queued, is recorded before the count is checked.
    Thread.sleep(300);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, ingestion.getUploads().size());
    assertEquals("1.00000000000000", ingestion.getUploads().get(0).getAsJsonObject("attributes").get("motion_acceleration_x").getAsString());
  }

  @Test
  public void failedUploadReachesOnError() throws Exception {
    // Closing the service before the upload forces a failure, whose error must start with
    // DeviceDataUploadError.
    ingestion.close();
    Outcome outcome = upload(new DeviceRiskManager("false"), Arrays.asList(DeviceRiskDataSourcesEnum.Locale));
    assertTrue(outcome.error, outcome.error.startsWith("DeviceDataUploadError"));
  }

  @Test
  public void silentSensorIsReportedEmptyAfterFiveSeconds() {
    DeviceRiskManager manager = new DeviceRiskManager("false");
    Outcome outcome = new Outcome();
    manager.setTracker("client-key", url, Arrays.asList(DeviceRiskDataSourcesEnum.Gyroscope), true, activity, outcome);
    manager.sendData();
    // Advances the main looper by six seconds, past the five-second wait for a gyroscope that
    // never reports.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
    outcome.await();
    JsonObject attributes = ingestion.getUploads().get(0).getAsJsonObject("attributes");
    // The silent sensor still appears with an empty string value and is still listed in
    // permissions_received.
    assertEquals(attributes.toString(), "", attributes.get("motion_gyroscope_x").getAsString());
    assertEquals("gyroscope", attributes.get("permissions_received").getAsString());
  }

  @Test
  public void sourcesWithoutSensorOrPermissionAreLeftOut() throws Exception {
    SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
    // With the step detector removed and fine location denied, only device is in
    // permissions_received, while permissions_requested lists all three sources in order.
    shadowOf(sensors).removeSensor(sensors.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR));
    shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    upload(new DeviceRiskManager("false"), Arrays.asList(DeviceRiskDataSourcesEnum.Device, DeviceRiskDataSourcesEnum.Pedometer,
        DeviceRiskDataSourcesEnum.Location));
    JsonObject attributes = ingestion.getUploads().get(0).getAsJsonObject("attributes");
    assertEquals(attributes.toString(), "device", attributes.get("permissions_received").getAsString());
    assertEquals("device,pedometer,location", attributes.get("permissions_requested").getAsString());
  }
}

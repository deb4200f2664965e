/*
 * Test scaffolding that stands in for a React Native app on a Robolectric device. startActivity
 * gives a resumed activity, and reactContext wraps it as the bridge context's current activity.
 * nfc and install set up the shadow NFC state and package manager that bridge code later queries.
 * A bridge call settles through a JsPromise, whose settled flag await polls while draining the
 * main looper so that work posted there can finish; printEvents then shows what was emitted since
 * a given index.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.nfc.cardemulation.CardEmulation;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCardEmulation;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * What a React Native app and its device give the bridges: an activity, the bridge context, NFC,
 * installed wallets and JS promises that record how they settled.
 */
public final class Host {

  public static AppCompatActivity startActivity() {
    // setup() drives the activity through create, start and resume, so it is visible and can serve
    // as a current activity.
    return Robolectric.buildActivity(AppCompatActivity.class).setup().get();
  }

  public static ReactApplicationContext reactContext(Activity activity) {
    ReactApplicationContext context = new ReactApplicationContext(activity);
    // Registers the activity as the context's current activity, so bridge code that asks the
    // context for one receives it.
    context.setCurrentActivity(activity);
    return context;
  }

  /** The device's NFC and its default payment service. */
  public static void nfc(Context context, boolean present, ComponentName defaultPaymentService) {
    // All three switches follow the one flag, so the device never reports host card emulation
    // without NFC, or the reverse.
    ShadowNfcAdapter.setNfcHardwareExists(present);
    shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, present);
    shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, present);
    ShadowCardEmulation.setDefaultServiceForCategory(defaultPaymentService, CardEmulation.CATEGORY_PAYMENT);
  }

  /**
   * Installs an enabled package and gives it a launcher activity, so package lookups and
   * MAIN/LAUNCHER queries both find it; install(ctx, "com.example.pay") registers
   * com.example.pay/com.example.pay.Main.
   */
  public static void install(Context context, String packageName) {
    PackageInfo info = new PackageInfo();
    info.packageName = packageName;
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = packageName;
    info.applicationInfo.enabled = true;
    shadowOf(context.getPackageManager()).installPackage(info);
    ComponentName launcher = new ComponentName(packageName, packageName + ".Main");
    IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
    filter.addCategory(Intent.CATEGORY_LAUNCHER);
    // The activity is registered before its filter, so the filter has a component to attach to.
    shadowOf(context.getPackageManager()).addActivityIfNotPresent(launcher);
    shadowOf(context.getPackageManager()).addIntentFilterForActivity(launcher, filter);
  }

  /** Runs the main thread until the condition holds, as the app's event loop would. */
  public static void await(BooleanSupplier condition) {
    // A 15-second wall-clock limit; the condition is tested before each pass, so one that already
    // holds returns without idling.
    long end = System.currentTimeMillis() + 15000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
      // Runs the tasks queued on the main looper; the short sleep then gives background threads
      // time to post more.
      shadowOf(Looper.getMainLooper()).idle();
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /** A JS promise: resolved value, or the reject code and message. */
  public static class JsPromise implements Promise {
    /**
     * Volatile because the waiting thread polls it; value, code and message are written before it,
     * so a thread that sees settled true also sees them.
     */
    public volatile boolean settled;
    public Object value;
    public String code;
    public String message;

    @Override
    public void resolve(Object value) {
      this.value = value;
      settled = true;
    }

    @Override
    public void reject(String code, String message, Throwable throwable) {
      this.code = code;
      this.message = message;
      settled = true;
    }

    @Override
    public void reject(String message, Throwable throwable) {
      reject(null, message, throwable);
    }

    public JsPromise await() {
      // Host is named because this method's own name hides the outer await; returning this lets a
      // test chain on the settled promise.
      Host.await(() -> settled);
      return this;
    }

    @Override
    public String toString() {
      // A promise counts as rejected if code or message is set: resolve("ok") prints "resolved
      // ok", and reject("E", "off", null) prints "rejected E off".
      return code == null && message == null ? "resolved " + value : "rejected " + code + " " + message;
    }
  }

  public static void printEvents(ReactApplicationContext context, int from) {
    // Prints from index from to the current end; pass the size taken before a call to see only
    // that call's events, and note that a from beyond the size throws.
    for (Map.Entry<String, Object> event : context.getEmittedEvents().subList(from, context.getEmittedEvents().size())) {
      System.out.println("  event " + event.getKey() + ": " + event.getValue());
    }
  }
}

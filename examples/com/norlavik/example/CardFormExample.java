/*
 * Drives the secure-field React Native package under Robolectric the way JavaScript would, against
 * a local VaultService. The package's native modules and view managers come from one
 * ReactApplicationContext. The first two modules are used as the config and the manager, and the
 * rest are asked for their field names. After initialize points the collector at the vault,
 * renderFields builds the six fields. Typing, setValues, submitData, custom headers, the card
 * scanner, blur and reset then run in turn. Progress is read from the collector's states, the
 * vault's recorded headers and the events emitted on the context.
 */
package com.norlavik.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.norlavik.NorlaVikPackage;
import com.norlavik.VGSConfig;
import com.norlavik.VGSManager;
import com.norlavik.VGSSsnFieldManager;
import com.norlavik.VGSTextFieldManager;

import host.Host;
import host.Host.JsPromise;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import replacements.VaultService;

/** A React Native screen holding the six secure fields, driven as JavaScript would. */
@RunWith(RobolectricTestRunner.class)
public class CardFormExample {
  /**
   * Each row holds the view manager name, the fieldName prop and the hint. renderFields adds
   * fields in row order, and a row with no matching manager name adds nothing.
   */
  public static final String[][] FIELDS = {
      {"VGSTextField", "nickname", "Nickname"}, {"VGSSsnField", "ssn", "SSN"},
      {"VGSCardHolderNameTextField", "cardHolder", "Name on card"}, {"VGSCardTextField", "cardNumber", "Card number"},
      {"VGSCVCTextField", "cvc", "CVC"}, {"VGSExpDateTextField", "expDate", "MM/YY"}};

  /**
   * Builds a map from alternating keys and values, so map("a", 1) is {a=1} and map() is empty. An
   * odd count throws ArrayIndexOutOfBoundsException on the last key, a non-String key throws
   * ClassCastException, and a repeated key keeps its last value.
   */
  public static ReadableMap map(Object... keysAndValues) {
    Map<String, Object> map = new HashMap<>();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      map.put((String) keysAndValues[i], keysAndValues[i + 1]);
    }
    return Arguments.makeNativeMap(map);
  }

  /** The screen: each field created through its manager with its props, inside the activity. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static void renderFields(Activity activity, ReactApplicationContext context, List<ViewManager> managers) {
    // The vertical LinearLayout becomes the activity's content, so the views added below are
    // attached and findViewById on the activity can find them.
    LinearLayout screen = new LinearLayout(activity);
    screen.setOrientation(LinearLayout.VERTICAL);
    activity.setContentView(screen);
    // The themed context ties the bridge context to this activity for createView.
    ThemedReactContext themed = new ThemedReactContext(context, activity);
    for (String[] field : FIELDS) {
      // Every manager is checked against every row, so a manager whose name matched two rows would
      // create two views.
      for (ViewManager manager : managers) {
        if (manager.getName().equals(field[0])) {
          View view = manager.createView(themed);
          // Every field gets the same padding, font size and corner props; only fieldName and hint
          // vary.
          manager.updateProperties(view, map("fieldName", field[1], "hint", field[2], "paddingHorizontal", 8, "fontSize", 16, "corners", 6));
          screen.addView(view);
        }
      }
    }
  }

  /**
   * Looks up the public getEditTextInstance method by reflection and sets the text of the EditText
   * it returns. setText triggers the EditText's text watchers just as typing would. A manager
   * without that method throws NoSuchMethodException.
   */
  public static void typeInto(Object manager, String text) throws Exception {
    Method editText = manager.getClass().getMethod("getEditTextInstance");
    ((android.widget.EditText) editText.invoke(manager)).setText(text);
  }

  @Test
  public void run() throws Exception {
    try (VaultService vault = new VaultService(0)) {
      AppCompatActivity activity = Host.startActivity();
      ReactApplicationContext context = Host.reactContext(activity);
      NorlaVikPackage vgsPackage = new NorlaVikPackage();
      List<NativeModule> modules = vgsPackage.createNativeModules(context);
      List<ViewManager> managers = vgsPackage.createViewManagers(context);
      // The casts rely on createNativeModules returning the config first and the manager second.
      VGSConfig config = (VGSConfig) modules.get(0);
      VGSManager manager = (VGSManager) modules.get(1);

      JsPromise init = new JsPromise();
      // hostname points the collector at the local vault. initialize runs before renderFields, so
      // the fields are created against an initialized config.
      config.initialize(map("vaultId", "tntexample", "environment", "sandbox", "hostname", vault.getUrl()), init);
      System.out.println("VGSConfig.initialize -> " + init);
      renderFields(activity, context, managers);
      System.out.println("fields: " + config.collector.getAllStates());

      System.out.println("== Typing and setValues (field-state events)");
      // Managers are picked by position in the list createViewManagers returned, so the two
      // strings go to the fields at indexes 0 and 1.
      typeInto(managers.get(0), "Travel card");
      typeInto(managers.get(1), "123-45-6789");
      // cvc gets only two digits, which makes it the invalid field the first submit below meets.
      manager.setValues(map("cardHolder", "Ada Lovelace", "cardNumber", "4111111111111111", "cvc", "12", "expDate", "12/30"));
      System.out.println("states: " + config.collector.getAllStates());

      System.out.println("== submitData with an invalid field, then with valid fields");
      // Submitted while cvc is "12". Only after setValues sets it to "123" does the second submit
      // have all fields valid.
      manager.submitData("/post", map("orderId", "A-17"));
      manager.setValues(map("cvc", "123"));
      manager.submitData("/post", map("orderId", "A-17"));
      // Waits until some emitted event's value, as a string, contains "json", taken as the sign
      // that the valid submit's response has come back.
      Host.await(() -> context.getEmittedEvents().stream().anyMatch(e -> String.valueOf(e.getValue()).contains("\"json\"")));

      System.out.println("== setCustomHeaders, then a submit carries them");
      JsPromise headers = new JsPromise();
      config.setCustomHeaders(map("X-Session", "s-42", "X-Attempt", 2), headers);
      System.out.println("setCustomHeaders -> " + headers);
      // Records how many header sets the vault held before this submit, so index before is the
      // first request made after it.
      int before = vault.getRequestHeaders().size();
      manager.submitData("/post", map());
      Host.await(() -> vault.getRequestHeaders().size() > before);
      System.out.println("vault saw X-Session=" + vault.getRequestHeaders().get(before).getFirst("X-Session")
          + " X-Attempt=" + vault.getRequestHeaders().get(before).getFirst("X-Attempt"));
      // Two json-bearing events are expected: one from the earlier valid submit and one from this
      // submit.
      Host.await(() -> context.getEmittedEvents().stream().filter(e -> String.valueOf(e.getValue()).contains("\"json\"")).count() == 2);

      System.out.println("== presentCardIO, the scanner closes");
      manager.presentCardIO();
      // peek leaves the scanner's intent in the queue, unlike getNext.
      System.out.println("started " + shadowOf(activity).peekNextStartedActivityForResult().intent.getComponent().getShortClassName());
      // Delivers a cancelled result with request code 3 and no data, which is how the scanner
      // closing is simulated.
      context.onActivityResult(activity, 3, Activity.RESULT_CANCELED, null);

      System.out.println("== blur, getFieldName, reset");
      // The CVC view is found by the id "cvc".hashCode(), so that field has focus when blur runs.
      activity.findViewById("cvc".hashCode()).requestFocus();
      manager.blur();
      // Modules after the first two are asked for their field names through getFieldName, found by
      // reflection. The callback prints the first argument it receives.
      for (NativeModule module : modules.subList(2, modules.size())) {
        module.getClass().getMethod("getFieldName", com.facebook.react.bridge.Callback.class)
            .invoke(module, (com.facebook.react.bridge.Callback) args -> System.out.println(module.getName() + ".getFieldName -> '" + args[0] + "'"));
      }
      JsPromise reset = new JsPromise();
      config.reset(reset);
      // collector is read again after reset, so it shows whichever collector the config holds at
      // that point.
      System.out.println("reset -> " + reset + ", new collector fields: " + config.collector.getAllStates());

      System.out.println("== Events");
      Host.printEvents(context, 0);
    }
  }
}

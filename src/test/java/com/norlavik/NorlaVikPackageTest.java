/*
 * Robolectric tests of the React Native card-collection package, driven through its native modules
 * and view managers. setUp starts a vault server, an activity and a React context, builds the
 * package's modules and managers, initialises the config module against the vault's URL and
 * renders the example form. The first module is the config module, the second is the manager, and
 * the rest are field modules in CardFormExample.FIELDS order; tests index into that layout.
 * Results are seen as events emitted on the context and as headers the vault recorded, and
 * tearDown closes the vault so each test starts clean.
 */
package com.norlavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.norlavik.example.CardFormExample;
import com.verygoodsecurity.api.cardio.ScanActivity;
import com.verygoodsecurity.vgscollect.view.InputFieldView;

import host.Host;
import host.Host.JsPromise;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import replacements.VaultService;

@RunWith(RobolectricTestRunner.class)
public class NorlaVikPackageTest {
  /**
   * The vault records each request's headers, which tests read back; tearDown must close it.
   */
  private VaultService vault;
  private AppCompatActivity activity;
  private ReactApplicationContext context;
  private List<NativeModule> modules;
  private VGSConfig config;
  private VGSManager manager;
  private List<ViewManager> managers;

  @Before
  public void setUp() throws Exception {
    vault = new VaultService(0);
    activity = Host.startActivity();
    context = Host.reactContext(activity);
    NorlaVikPackage vgsPackage = new NorlaVikPackage();
    modules = vgsPackage.createNativeModules(context);
    managers = vgsPackage.createViewManagers(context);
    // These casts rely on createNativeModules returning the config module first and the manager
    // second, so reordering them breaks every test.
    config = (VGSConfig) modules.get(0);
    manager = (VGSManager) modules.get(1);
    JsPromise init = new JsPromise();
    // The vault's own URL is passed as hostname so submissions reach this test's server, and
    // init.value being true means initialize resolved.
    config.initialize(CardFormExample.map("vaultId", "tnt1", "environment", "sandbox", "hostname", vault.getUrl()), init);
    assertEquals(true, init.value);
    // Fields must be rendered here because later lookups by view id and setValues need them to
    // exist.
    CardFormExample.renderFields(activity, context, managers);
  }

  @After
  public void tearDown() {
    vault.close();
  }

  /**
   * Returns, in emission order, the string form of every payload emitted under the given event
   * name.
   */
  private List<String> events(String name) {
    return context.getEmittedEvents().stream().filter(e -> e.getKey().equals(name)).map(e -> String.valueOf(e.getValue()))
        .collect(Collectors.toList());
  }

  private String text(String fieldName) {
    // A field's view id is the hashCode of its field name, which every lookup in this class relies
    // on.
    return ((EditText) activity.findViewById(fieldName.hashCode())).getText().toString();
  }

  private void fillValidCard() {
    // Only the four card fields get valid values, while nickname and ssn stay empty.
    manager.setValues(CardFormExample.map("cardHolder", "Ada Lovelace", "cardNumber", "4111111111111111", "cvc", "123", "expDate", "12/35"));
  }

  @Test
  public void everyFieldIsBoundWithItsProps() {
    // Every field starts invalid before input, listed in the order the collector holds their
    // states.
    assertEquals("[nickname(INFO, invalid), ssn(SSN, invalid), cardHolder(CARD_HOLDER_NAME, invalid), cardNumber(CARD_NUMBER, invalid), "
        + "cvc(CVC, invalid), expDate(CARD_EXPIRATION_DATE, invalid)]", config.collector.getAllStates().toString());
    EditText cvc = activity.findViewById("cvc".hashCode());
    assertEquals("CVC", cvc.getHint().toString());
    // The padding is 8 dp converted with the display density and rounded, for example 16 px at
    // density 2.0.
    assertEquals(Math.round(8 * activity.getResources().getDisplayMetrics().density), cvc.getPaddingLeft());
    // Six field modules plus the config module and the manager.
    assertEquals(6 + 2, modules.size());
  }

  @Test
  public void setValuesFillsTheFieldsByName() {
    fillValidCard();
    assertEquals("Ada Lovelace", text("cardHolder"));
    // The card number is displayed in groups of four, so the text differs from the value set.
    assertEquals("4111 1111 1111 1111", text("cardNumber"));
    assertEquals("123", text("cvc"));
    assertEquals("12/35", text("expDate"));
  }

  @Test
  public void invalidFieldsAreReportedInsteadOfSubmitted() throws Exception {
    fillValidCard();
    // A two-digit cvc makes that field invalid again alongside the never-filled nickname and ssn.
    manager.setValues(CardFormExample.map("cvc", "12"));
    manager.submitData("/post", CardFormExample.map("orderId", "A-1"));
    List<String> responses = events("VGSCollectOnVGSResponse");
    // Only the last response event is read because it belongs to this submit.
    JSONObject error = new JSONObject(responses.get(responses.size() - 1));
    assertEquals(1001, error.getInt("status"));
    // The error names each invalid field, and the names are sorted because JSON key order is not
    // fixed.
    assertEquals(List.of("cvc", "nickname", "ssn"), List.of(error.getJSONObject("errors").names().join(",").replace("\"", "").split(","))
        .stream().sorted().collect(Collectors.toList()));
    assertTrue(events("VGSCollectOnVGSFieldUpdate").contains("Field nickname is not valid."));
    // No request reached the vault, so validation stopped the submit before anything was sent.
    assertEquals(0, vault.getRequestHeaders().size());
  }

  @Test
  public void validFieldsGoToTheVaultAndItsAliasesComeBack() throws Exception {
    // nickname and ssn are typed through their view managers so that every field is valid this
    // time.
    CardFormExample.typeInto(findManager("VGSTextField"), "Travel");
    CardFormExample.typeInto(findManager("VGSSsnField"), "123-45-6789");
    fillValidCard();
    JsPromise headers = new JsPromise();
    // Number and boolean header values reach the vault as their string forms, "2" and "true".
    config.setCustomHeaders(CardFormExample.map("X-Session", "s-1", "X-Attempt", 2, "X-Retry", true), headers);
    manager.submitData("/post", CardFormExample.map("orderId", "A-1"));
    // Submission is asynchronous, so the test waits for a response event before reading the vault.
    Host.await(() -> !events("VGSCollectOnVGSResponse").isEmpty());
    assertEquals("2", vault.getRequestHeaders().get(0).getFirst("X-Attempt"));
    assertEquals("true", vault.getRequestHeaders().get(0).getFirst("X-Retry"));
    JSONObject aliases = new JSONObject(events("VGSCollectOnVGSResponse").get(0)).getJSONObject("json");
    // The response maps field names to aliases, so the card number comes back as a "tok_" value
    // and not as the number itself.
    assertTrue(aliases.getString("cardNumber").startsWith("tok_"));
    assertNotEquals("4111111111111111", aliases.getString("cardNumber"));
    assertTrue(aliases.has("cardType"));
    assertEquals("s-1", vault.getRequestHeaders().get(0).getFirst("X-Session"));
  }

  @Test
  public void cardScannerIsStartedAndItsDismissalReported() {
    manager.presentCardIO();
    // The scanner is started for a result, and its intent carries a settings map from field name
    // to an integer code.
    Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());
    @SuppressWarnings("unchecked")
    Map<String, Integer> settings = (Map<String, Integer>) scan.getSerializableExtra("vgs_scan_settings");
    assertEquals(Integer.valueOf(113), settings.get("cardNumber"));
    // Forwarding a cancelled result through the context emits a dismiss event with reason Close.
    context.onActivityResult(activity, 3, Activity.RESULT_CANCELED, null);
    assertEquals("{\"reason\":\"Close\"}", events("VGSCollectOnVGSCardIOScanDismiss").get(0));
  }

  @Test
  public void fieldModulesAnswerTheNamesGivenThroughProps() throws Exception {
    for (int i = 0; i < CardFormExample.FIELDS.length; i++) {
      // Field modules start at index 2, after the config module and the manager.
      NativeModule module = modules.get(2 + i);
      String[] name = new String[1];
      // getFieldName is reached by reflection because each field module has its own class, and the
      // callback writes into a one-slot array that the lambda can assign.
      module.getClass().getMethod("getFieldName", Callback.class).invoke(module, (Callback) args -> name[0] = (String) args[0]);
      assertEquals(CardFormExample.FIELDS[i][1], name[0]);
    }
  }

  @Test
  @SuppressWarnings({"unchecked", "rawtypes"})
  public void propsGoToTheFieldOfTheGivenView() {
    // The rendered form is the first child of the content view, and its children are the field
    // containers in FIELDS order.
    ViewGroup screen = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    ThemedReactContext themed = new ThemedReactContext(context, activity);
    for (int i = 0; i < CardFormExample.FIELDS.length; i++) {
      ViewManager fieldManager = (ViewManager) findManager(CardFormExample.FIELDS[i][0]);
      fieldManager.createView(themed);
      ViewGroup first = (ViewGroup) screen.getChildAt(i);
      // Props are applied to the already rendered container, not to the view createView just
      // returned, so the change must land on that container's field.
      fieldManager.updateProperties(first, CardFormExample.map("fieldName", "renamed" + i));
      assertEquals("renamed" + i, ((InputFieldView) first.getChildAt(0)).getFieldName());
    }
  }

  @Test
  public void resetBuildsANewCollector() {
    Object before = config.collector;
    JsPromise reset = new JsPromise();
    config.reset(reset);
    assertEquals(true, reset.value);
    // reset resolves true and replaces the collector with a different object.
    assertNotEquals(before, config.collector);
    activity.findViewById("cvc".hashCode()).requestFocus();
    // Blur after a field has focus is only checked to run without throwing on the new collector.
    manager.blur();
  }

  private Object findManager(String name) {
    // Throws NoSuchElementException when no manager has the name.
    return managers.stream().filter(m -> m.getName().equals(name)).findFirst().orElseThrow();
  }
}

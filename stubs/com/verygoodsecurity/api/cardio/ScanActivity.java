// Stand-in for the VGS card scanner activity: scanning needs a camera, so it closes at once without a result.
package com.verygoodsecurity.api.cardio;

import android.app.Activity;
import android.os.Bundle;

public class ScanActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setResult(RESULT_CANCELED);
    finish();
  }
}

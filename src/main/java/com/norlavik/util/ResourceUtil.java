package com.norlavik.util;

import android.content.Context;
import android.util.TypedValue;

public class ResourceUtil {

  /**
   * JS sizes are density-independent; views take pixels. For example 10 on a 2.0 density screen
   * gives 20.
   */
  public static int convertPxToDp(Context context, int value) {
    return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics()));
  }
}

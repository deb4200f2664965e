// Stand-in for the VGS Collect SDK's DatePickerMode.
package com.verygoodsecurity.vgscollect.view.date;

public enum DatePickerMode {
  SPINNER
}

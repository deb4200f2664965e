// Stand-in for the VGS Collect SDK's Environment.
package com.verygoodsecurity.vgscollect.core;

public enum Environment {
  SANDBOX, LIVE
}

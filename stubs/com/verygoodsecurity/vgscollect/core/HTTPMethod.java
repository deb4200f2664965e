// Stand-in for the VGS Collect SDK's HTTPMethod.
package com.verygoodsecurity.vgscollect.core;

public enum HTTPMethod {
  POST
}

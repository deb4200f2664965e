// Stand-in for the VGS Collect SDK's VGSResponse: the vault's answer body.
package com.verygoodsecurity.vgscollect.core.model.network;

public class VGSResponse {
  private final String body;

  public VGSResponse(String body) {
    this.body = body;
  }

  public String getBody() {
    return body;
  }
}

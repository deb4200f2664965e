// Stand-in for the VGS Collect SDK's VGSRequest.
package com.verygoodsecurity.vgscollect.core.model.network;

import com.verygoodsecurity.vgscollect.core.HTTPMethod;

import java.util.HashMap;
import java.util.Map;

public class VGSRequest {
  private final String path;
  private final Map<String, Object> customData;
  private final HTTPMethod method;

  private VGSRequest(String path, Map<String, Object> customData, HTTPMethod method) {
    this.path = path;
    this.customData = customData;
    this.method = method;
  }

  public String getPath() {
    return path;
  }

  public Map<String, Object> getCustomData() {
    return customData;
  }

  public HTTPMethod getMethod() {
    return method;
  }

  /**
   * Unlike the VGS Collect builder, this one has no setCustomHeader, so requests carry no extra
   * headers.
   */
  public static class VGSRequestBuilder {
    private String path = "/";
    private Map<String, Object> customData = new HashMap<>();
    private HTTPMethod method = HTTPMethod.POST;

    public VGSRequestBuilder setPath(String path) {
      this.path = path;
      return this;
    }

    public VGSRequestBuilder setCustomData(Map<String, Object> customData) {
      this.customData = customData;
      return this;
    }

    public VGSRequestBuilder setMethod(HTTPMethod method) {
      this.method = method;
      return this;
    }

    public VGSRequest build() {
      return new VGSRequest(path, customData, method);
    }
  }
}

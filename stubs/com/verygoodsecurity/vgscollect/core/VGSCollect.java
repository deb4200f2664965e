// Stand-in for the VGS Collect SDK's VGSCollect: binds fields, reports their states and submits them to the vault as JSON.
package com.verygoodsecurity.vgscollect.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.verygoodsecurity.vgscollect.core.model.network.VGSRequest;
import com.verygoodsecurity.vgscollect.core.model.network.VGSResponse;
import com.verygoodsecurity.vgscollect.core.model.state.FieldState;
import com.verygoodsecurity.vgscollect.core.storage.OnFieldStateChangeListener;
import com.verygoodsecurity.vgscollect.view.InputFieldView;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Submits every bound field's value even when some field is invalid, while VGS Collect refuses
 * such a submit and gives its response listeners an error instead.
 */
public class VGSCollect {
  private final String vaultUrl;
  private final List<InputFieldView> fields = new CopyOnWriteArrayList<>();
  private final List<VgsCollectResponseListener> responseListeners = new CopyOnWriteArrayList<>();
  private final List<OnFieldStateChangeListener> stateListeners = new CopyOnWriteArrayList<>();
  private final Map<String, String> customHeaders = new HashMap<>();

  private VGSCollect(String vaultUrl) {
    this.vaultUrl = vaultUrl;
  }

  public void setCustomHeaders(Map<String, String> headers) {
    customHeaders.clear();
    customHeaders.putAll(headers);
  }

  public void bindView(InputFieldView view) {
    fields.add(view);
    view.setOnStateChange(() -> {
      for (OnFieldStateChangeListener listener : stateListeners) {
        listener.onStateChange(view.getState());
      }
    });
  }

  public void unbindView(InputFieldView view) {
    fields.remove(view);
    view.setOnStateChange(null);
  }

  public List<FieldState> getAllStates() {
    List<FieldState> states = new ArrayList<>();
    for (InputFieldView field : fields) {
      states.add(field.getState());
    }
    return states;
  }

  public void addOnResponseListeners(VgsCollectResponseListener listener) {
    responseListeners.add(listener);
  }

  public void addOnFieldStateChangeListener(OnFieldStateChangeListener listener) {
    stateListeners.add(listener);
  }

  /** Sends the custom data and every bound field's value; the answer goes to the response listeners on the main thread. */
  public void asyncSubmit(VGSRequest request) {
    Map<String, Object> body = new HashMap<>(request.getCustomData());
    for (InputFieldView field : fields) {
      body.put(field.getFieldName(), field.getOutput());
    }
    String json = new JSONObject(body).toString();
    Handler main = new Handler(Looper.getMainLooper());
    new Thread(() -> {
      VGSResponse response = send(request, json);
      main.post(() -> {
        for (VgsCollectResponseListener listener : responseListeners) {
          listener.onResponse(response);
        }
      });
    }).start();
  }

  private VGSResponse send(VGSRequest request, String json) {
    try {
      String path = request.getPath().startsWith("/") ? request.getPath() : "/" + request.getPath();
      HttpURLConnection connection = (HttpURLConnection) new URL(vaultUrl + path).openConnection();
      connection.setRequestMethod(request.getMethod().name());
      connection.setRequestProperty("Content-Type", "application/json");
      for (Map.Entry<String, String> header : customHeaders.entrySet()) {
        connection.setRequestProperty(header.getKey(), header.getValue());
      }
      connection.setDoOutput(true);
      try (OutputStream out = connection.getOutputStream()) {
        out.write(json.getBytes(StandardCharsets.UTF_8));
      }
      int code = connection.getResponseCode();
      ByteArrayOutputStream answer = new ByteArrayOutputStream();
      try (InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
        byte[] buffer = new byte[4096];
        for (int n; in != null && (n = in.read(buffer)) > 0; ) {
          answer.write(buffer, 0, n);
        }
      }
      return new VGSResponse(answer.toString(StandardCharsets.UTF_8.name()));
    } catch (IOException e) {
      // A failed connection gives a response whose body is the exception message, with no error
      // code as VGS Collect's error responses carry.
      return new VGSResponse(String.valueOf(e.getMessage()));
    }
  }

  /**
   * Does nothing here; in VGS Collect this hands a card scanner's result to the bound fields.
   */
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
  }

  public static class Builder {
    private final String vaultId;
    private Environment environment = Environment.SANDBOX;
    private String hostname;

    public Builder(Activity activity, String vaultId) {
      this.vaultId = vaultId;
    }

    public Builder setEnvironment(Environment environment) {
      this.environment = environment;
      return this;
    }

    public Builder setHostname(String hostname) {
      this.hostname = hostname;
      return this;
    }

    /** The vault by id and environment, or the given hostname (with its scheme, if it names one). */
    public VGSCollect create() {
      if (hostname != null && !hostname.isEmpty()) {
        return new VGSCollect(hostname.contains("://") ? hostname : "https://" + hostname);
      }
      return new VGSCollect("https://" + vaultId + "." + environment.name().toLowerCase(Locale.ROOT) + ".verygoodproxy.com");
    }
  }
}

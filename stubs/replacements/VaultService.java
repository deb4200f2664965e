// Replacement of the VGS vault: answers a submit with an alias in place of each value, as {"json": {...}}.
package replacements;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.Headers;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class VaultService extends LoopbackServer {
  private final List<Headers> requestHeaders = new CopyOnWriteArrayList<>();

  public VaultService(int port) throws IOException {
    super(port);
  }

  /** The headers of each submit received so far. */
  public List<Headers> getRequestHeaders() {
    return requestHeaders;
  }

  @Override
  protected Answer handle(String path, Headers headers, String body) {
    requestHeaders.add(headers);
    JsonObject submitted = new Gson().fromJson(body, JsonObject.class);
    JsonObject aliased = new JsonObject();
    for (Map.Entry<String, JsonElement> entry : submitted.entrySet()) {
      boolean text = entry.getValue().isJsonPrimitive() && entry.getValue().getAsJsonPrimitive().isString();
      if (text) {
        aliased.addProperty(entry.getKey(), "tok_sandbox_" + UUID.randomUUID().toString().replace("-", "").substring(0, 22));
      } else {
        aliased.add(entry.getKey(), entry.getValue());
      }
    }
    JsonObject answer = new JsonObject();
    answer.add("json", aliased);
    return new Answer(200, answer.toString());
  }
}

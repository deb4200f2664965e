// Replacement of the device-risk ingestion service: takes an upload as IApi sends it and answers with the session uuid.
package replacements;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.Headers;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class IngestionService extends LoopbackServer {
  private final String path;
  private final List<JsonObject> uploads = new CopyOnWriteArrayList<>();

  public IngestionService(int port, String path) throws IOException {
    super(port);
    this.path = path;
  }

  public List<JsonObject> getUploads() {
    return uploads;
  }

  @Override
  protected Answer handle(String path, Headers headers, String body) {
    if (!path.equals(this.path)) {
      return new Answer(404, "{\"error\":\"Not found\"}");
    }
    String key = headers.getFirst("x-api-key");
    if (key == null || key.isEmpty()) {
      return new Answer(401, "{\"error\":\"LicenseValidationError: Missing idPlusAuthKey\"}");
    }
    JsonObject upload = new Gson().fromJson(body, JsonObject.class);
    if (upload == null || !upload.has("attributes")) {
      return new Answer(400, "{\"error\":\"Missing attributes\"}");
    }
    uploads.add(upload);
    String uuid = upload.has("sessionId") ? upload.get("sessionId").getAsString() : UUID.randomUUID().toString();
    JsonObject answer = new JsonObject();
    answer.addProperty("uuid", uuid);
    answer.addProperty("attributesReceived", upload.getAsJsonObject("attributes").size());
    return new Answer(200, answer.toString());
  }
}

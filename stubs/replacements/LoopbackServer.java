// Base of the server replacements: a JSON-over-HTTP server on 127.0.0.1 (port 0 picks a free one).
package replacements;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public abstract class LoopbackServer implements AutoCloseable {
  private final HttpServer server;

  protected LoopbackServer(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", exchange -> {
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      Answer answer;
      try {
        answer = handle(exchange.getRequestURI().getPath(), exchange.getRequestHeaders(), body);
      } catch (RuntimeException e) {
        answer = new Answer(400, "{\"error\":\"" + e.getMessage() + "\"}");
      }
      byte[] bytes = answer.json.getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().putAll(answer.headers);
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      exchange.sendResponseHeaders(answer.status, bytes.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(bytes);
      }
    });
    server.start();
  }

  protected abstract Answer handle(String path, Headers headers, String body);

  public int getPort() {
    return server.getAddress().getPort();
  }

  public String getUrl() {
    return "http://127.0.0.1:" + getPort();
  }

  @Override
  public void close() {
    server.stop(0);
  }

  protected static class Answer {
    final int status;
    final String json;
    final Headers headers = new Headers();

    public Answer(int status, String json) {
      this.status = status;
      this.json = json;
    }
  }
}

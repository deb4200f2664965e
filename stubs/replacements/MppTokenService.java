// Replacement of the MPP token service: serves the SDK's endpoints from a small card store, in the {"data"}/{"error"} envelope.
package replacements;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.Headers;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MppTokenService extends LoopbackServer {
  /** The port that the shipped configs point at. */
  public static final int CONFIG_PORT = 18453;
  public static final String ISSUER_NAME = "exampleissuer";

  private static class Card {
    String id, secret, network, lastFour;
    final Map<String, List<String>> tokensByWallet = new HashMap<>();
  }

  private final Map<String, Card> cards = new HashMap<>();
  private final Map<String, String> receipts = new HashMap<>();
  private final Map<String, JsonObject> requestors = new HashMap<>();
  private final Map<String, JsonObject> assets = new HashMap<>();

  public MppTokenService(int port) throws IOException {
    super(port);
  }

  public void addCard(String id, String secret, String network, String lastFour) {
    Card card = new Card();
    card.id = id;
    card.secret = secret;
    card.network = network;
    card.lastFour = lastFour;
    cards.put(id, card);
  }

  public void addRequestor(String id, String name, String type, String imageAssetId) {
    JsonObject requestor = new JsonObject();
    requestor.addProperty("tokenRequestorId", id);
    requestor.addProperty("name", name);
    requestor.addProperty("tokenRequestorType", type);
    requestor.addProperty("consumerFacingEntityName", name);
    requestor.addProperty("imageAssetId", imageAssetId);
    requestors.put(id, requestor);
  }

  public void addAsset(String id, String type, byte[] data, int width, int height) {
    JsonObject media = new JsonObject();
    media.addProperty("type", type);
    media.addProperty("data", Base64.getEncoder().encodeToString(data));
    media.addProperty("width", width);
    media.addProperty("height", height);
    assets.put(id, media);
  }

  private static Answer error(int status, String code, String description) {
    JsonObject error = new JsonObject();
    error.addProperty("code", code);
    error.addProperty("description", description);
    JsonObject envelope = new JsonObject();
    envelope.add("error", error);
    return new Answer(status, envelope.toString());
  }

  private static Answer data(JsonElement data) {
    JsonObject envelope = new JsonObject();
    envelope.add("data", data);
    return new Answer(200, envelope.toString());
  }

  @Override
  protected Answer handle(String path, Headers headers, String body) {
    JsonObject request = new Gson().fromJson(body, JsonObject.class);
    Answer answer = route(path.substring(path.lastIndexOf('/') + 1), request);
    answer.headers.add("Mea-Trace-Id", UUID.randomUUID().toString());
    return answer;
  }

  private synchronized Answer route(String endpoint, JsonObject request) {
    switch (endpoint) {
      case "getAsset":
        return asset(request.get("assetId").getAsString());
      case "getTokenRequestors":
        return tokenRequestors(request);
      default:
    }
    JsonObject cardInfo = request.getAsJsonObject("cardInfo");
    Card card = cardInfo == null ? null : cards.get(cardInfo.get("cardId").getAsString());
    if (card == null) {
      return error(404, "CARD_NOT_FOUND", "Unknown card");
    }
    if (!cardInfo.has("cardSecret") || !card.secret.equals(cardInfo.get("cardSecret").getAsString())) {
      return error(403, "INVALID_CARD_SECRET", "Card secret does not match");
    }
    String wallet = request.has("wallet") ? request.get("wallet").getAsString() : "";
    List<String> tokens = card.tokensByWallet.computeIfAbsent(wallet, w -> new ArrayList<>());
    switch (endpoint) {
      case "getTokens": {
        JsonArray list = new JsonArray();
        for (String tokenId : tokens) {
          JsonObject token = new JsonObject();
          token.addProperty("tokenReferenceId", tokenId);
          token.addProperty("paymentNetwork", card.network);
          token.addProperty("lastFourDigits", card.lastFour);
          list.add(token);
        }
        JsonObject result = new JsonObject();
        result.add("tokens", list);
        return data(result);
      }
      case "getOemTokenizationData": {
        String tokenId = "DAPL" + UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase();
        tokens.add(0, tokenId);
        receipts.put(tokenId, "RCPT-" + UUID.randomUUID());
        JsonObject payload = new JsonObject();
        payload.addProperty("tokenReferenceId", tokenId);
        payload.addProperty("issuerName", ISSUER_NAME);
        payload.addProperty("lastFour", card.lastFour);
        payload.addProperty("network", card.network);
        JsonObject result = new JsonObject();
        result.addProperty("tokenizationData", Base64.getEncoder().encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8)));
        result.addProperty("lastFourDigits", card.lastFour);
        result.addProperty("paymentNetwork", card.network);
        result.add("tokenReferenceIds", new Gson().toJsonTree(tokens));
        return data(result);
      }
      case "getTokenizationReceipt": {
        String tokenId = request.has("tokenReferenceId") ? request.get("tokenReferenceId").getAsString() : "";
        boolean ours = card.tokensByWallet.values().stream().anyMatch(list -> list.contains(tokenId));
        if (!ours) {
          return error(404, "RECEIPT_NOT_FOUND", "No receipt for token " + tokenId);
        }
        JsonObject result = new JsonObject();
        result.addProperty("tokenReferenceId", tokenId);
        result.addProperty("receipt", receipts.get(tokenId));
        return data(result);
      }
      default:
        return error(404, "INVALID_INPUT", "Unknown endpoint " + endpoint);
    }
  }

  private Answer asset(String assetId) {
    JsonObject media = assets.get(assetId);
    if (media == null) {
      return error(404, "ASSET_NOT_FOUND", "Unknown asset " + assetId);
    }
    JsonArray contents = new JsonArray();
    contents.add(media);
    JsonObject result = new JsonObject();
    result.add("mediaContents", contents);
    return data(result);
  }

  /** By ids, or for shared cards (each payload must be a card's secret). */
  private Answer tokenRequestors(JsonObject request) {
    JsonArray found = new JsonArray();
    if (request.has("cards")) {
      for (JsonElement shared : request.getAsJsonArray("cards")) {
        String payload = shared.getAsJsonObject().get("payload").getAsString();
        if (cards.values().stream().noneMatch(c -> c.secret.equals(payload))) {
          return error(403, "INVALID_CARD_SECRET", "Shared card payload is not valid");
        }
      }
      requestors.values().forEach(found::add);
    } else {
      for (JsonElement id : request.getAsJsonArray("tokenRequestorIds")) {
        JsonObject requestor = requestors.get(id.getAsString());
        if (requestor == null) {
          return error(404, "TOKEN_REQUESTOR_NOT_FOUND", "Unknown token requestor " + id.getAsString());
        }
        found.add(requestor);
      }
    }
    JsonObject result = new JsonObject();
    result.add("tokenRequestors", found);
    return data(result);
  }
}

/*
 * Holds a configuration JSON element and its hash, filled by Gson from the keys "config" and
 * "hash". verifyIntegrity recomputes a SHA-256 over the element's JSON text and rejects the config
 * when the stored hash is empty or differs.
 */
package com.sybetra.mpp;

import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Config
{
  private static final String logTag = Config.class.getSimpleName();

  @SerializedName("config")
  private JsonElement configClientJson;

  @SerializedName("hash")
  private String hash;

  /**
   * The comparison uses String.equals, so it is case-sensitive and the stored hash must be
   * lowercase hex as produced by toHex. A missing "config" key leaves configClientJson null, and
   * toString then throws NullPointerException rather than MppException.
   */
  void verifyIntegrity()
    throws MppException
  {
    if (TextUtils.isEmpty(this.hash)) {
      throw new MppException("Config integrity check failed", MppErrorCode.CONFIG_ERROR.getCode());
    }
    String calculatedHash = sha256Hex(this.configClientJson.toString());
    if (!this.hash.equals(calculatedHash))
    {
      MppLogger.log(logTag, "Hash mismatch: config hash '%s', calculated '%s'", this.hash, calculatedHash);
      throw new MppException("Config integrity check failed", MppErrorCode.CONFIG_ERROR.getCode());
    }
  }

  public JsonElement getConfigClientJson()
  {
    return this.configClientJson;
  }

  public String getHash()
  {
    return this.hash;
  }

  private String sha256Hex(String message)
    throws MppException
  {
    try
    {
      return toHex(MessageDigest.getInstance("SHA-256").digest(message.getBytes(StandardCharsets.UTF_8)));
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new MppException(e.getMessage(), MppErrorCode.INTERNAL_ERROR.getCode());
    }
  }

  private static String toHex(byte[] bytes) {
    StringBuilder sb = new StringBuilder(2 * bytes.length);
    for (byte aByte : bytes)
    {
      // Masking with 0xFF turns the signed byte into 0..255, so byte -1 gives "ff"; byte 10 gives
      // "a", which is padded to "0a" to keep two digits per byte.
      String hex = Integer.toHexString(0xFF & aByte);
      if (hex.length() == 1)
        sb.append('0');
      sb.append(hex);
    }
    return sb.toString();
  }
}

/*
 * Reads a string from the object stored under the key json; for example, {"json":{"a":"b"}} with
 * key a gives b. A missing key or unparsable input yields an empty string.
 */
package com.norlavik.util;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONObjectUtil {

  public static String getValue(String jsonStringObject, String objectKey) {
    try {
      JSONObject jsonObject = new JSONObject(jsonStringObject);
      if (jsonObject.has("json")
        && jsonObject.getJSONObject("json").has(objectKey)) {
        return jsonObject.getJSONObject("json").getString(objectKey);
      } else return "";
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return "";
  }
}

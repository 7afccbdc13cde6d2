/*
 * Holds one message for Unity as three strings (target game object, method name and payload) and
 * converts it to and from a flat JSON object with the keys gameObject, method and message. The
 * persistor uses these conversions to write messages to disk and to read them back.
 */
package com.cydero.unity;

import org.json.JSONException;
import org.json.JSONObject;

final class AndroidMessage {
  private final String message;
  private final String method;
  private final String gameObject;

  public AndroidMessage(String gameObject, String method, String message) {
    this.gameObject = gameObject;
    this.method = method;
    this.message = message;
  }

  public static AndroidMessage fromJson(String json) throws JSONException {
    JSONObject object = new JSONObject(json);

    String gameObjectKey = "gameObject";
    String methodKey = "method";
    String messageKey = "message";

    // getString throws JSONException when any of the three keys is missing, so a partial object is
    // rejected rather than built with nulls.
    String gameObject = object.getString(gameObjectKey);
    String method = object.getString(methodKey);
    String message = object.getString(messageKey);

    return new AndroidMessage(gameObject, method, message);
  }

  public static String toJson(AndroidMessage androidMessage) throws JSONException {
    JSONObject object = new JSONObject();
    object.put("gameObject", androidMessage.gameObject);
    object.put("method", androidMessage.method);
    object.put("message", androidMessage.message);
    return object.toString();
  }

  public String getGameObject() {
    return gameObject;
  }

  public String getMessage() {
    return message;
  }

  public String getMethod() {
    return method;
  }
}

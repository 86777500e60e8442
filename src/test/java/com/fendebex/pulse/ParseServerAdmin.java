package com.fendebex.pulse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The administrator of the local Parse server (stubs/parse-server, brought up by .ci/run): fills
 * and reads it over its REST API with the master key, as the hosted server's dashboard would.
 */
public final class ParseServerAdmin {

  /** Where stubs/parse-server listens; the tests point the app here with its system property. */
  public static final String URL = "http://127.0.0.1:1337/parse";

  private final OkHttpClient client = new OkHttpClient();

  /** Makes the app that App creates next talk to the local server. */
  public static void pointTheAppHere() {
    System.setProperty("com.obroro.fendebex.parseServer", URL);
  }

  public static void pointTheAppBack() {
    System.clearProperty("com.obroro.fendebex.parseServer");
  }

  public JSONObject create(String className, JSONObject row) {
    return call("POST", "/classes/" + className, row);
  }

  /** The rows of the class whose key holds the value, as the server holds them. */
  public JSONArray find(String className, String key, Object value) {
    try {
      JSONObject where = new JSONObject().put(key, value);
      return call("POST", "/classes/" + className, new JSONObject().put("_method", "GET").put("where", where))
          .getJSONArray("results");
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Deletes every row of the class. */
  public void purge(String className) {
    call("DELETE", "/purge/" + className, null);
  }

  public static JSONObject date(long millis) {
    try {
      return new JSONObject().put("__type", "Date").put("iso", java.time.Instant.ofEpochMilli(millis).toString());
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }

  private JSONObject call(String method, String path, JSONObject body) {
    Request request = new Request.Builder().url(URL + path)
        .header("X-Parse-Application-Id", "YOUR_PARSE_APPLICATION_ID")
        .header("X-Parse-Master-Key", "YOUR_PARSE_MASTER_KEY")
        .method(method, body == null ? null : RequestBody.create(MediaType.parse("application/json"), body.toString()))
        .build();
    try (Response response = client.newCall(request).execute()) {
      String answer = response.body().string();
      if (!response.isSuccessful()) {
        throw new IllegalStateException(method + " " + path + ": " + response.code() + " " + answer);
      }
      return new JSONObject(answer.isEmpty() ? "{}" : answer);
    } catch (IOException | JSONException e) {
      throw new IllegalStateException("the local Parse server (stubs/parse-server/up.sh) does not answer", e);
    }
  }
}

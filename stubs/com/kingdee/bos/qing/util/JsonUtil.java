// Stand-in for the outside library's JsonUtil: hands on to Gson.
package com.kingdee.bos.qing.util;

import com.google.gson.Gson;

public final class JsonUtil {
  private static final Gson GSON = new Gson();

  private JsonUtil() {
  }

  public static <T> T decodeFromString(String json, Class<T> type) {
    return GSON.fromJson(json, type);
  }

  public static String encodeToString(Object value) {
    return GSON.toJson(value);
  }
}

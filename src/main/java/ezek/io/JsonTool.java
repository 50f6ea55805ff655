package ezek.io;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Parses JSON text. Every method returns null instead of throwing when its input is null, blank
 * or not JSON of the expected kind.
 */
public class JsonTool {

  /**
   * 字串轉為 JSONObject
   *
   * @param str JSON 字串
   * @return JSONObject，無法轉換時為 null
   */
  public static JSONObject toJsonObject(String str) {
    if (str == null || str.trim().isEmpty()) return null;
    try {
      return new JSONObject(str.trim());
    } catch (JSONException e) {
      return null;
    }
  }

  /**
   * 讀取串流 (UTF-8) 轉為 JSONObject，串流會被關閉
   *
   * @param is 輸入串流
   * @return JSONObject，無法讀取或轉換時為 null
   */
  public static JSONObject toJsonObject(InputStream is) {
    if (is == null) return null;
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      int bytes;
      try {
        while ((bytes = is.read(buffer)) != -1) {
          bos.write(buffer, 0, bytes);
        }
      } finally {
        is.close();
      }
      return toJsonObject(new String(bos.toByteArray(), "UTF-8"));
    } catch (IOException e) {
      return null;
    }
  }

  /**
   * 字串轉為 JSONArray
   *
   * @param str JSON 陣列字串
   * @return JSONArray，無法轉換時為 null
   */
  public static JSONArray toJsonArray(String str) {
    if (str == null || str.trim().isEmpty()) return null;
    try {
      return new JSONArray(str.trim());
    } catch (JSONException e) {
      return null;
    }
  }

  /**
   * JSONArray 轉為 List，每個 JSONObject 一個 HashMap。非物件的元素略過
   *
   * @param array JSONArray
   * @param keys 取出的欄位，null 表示全部欄位；物件沒有的欄位不放入
   * @return List，array 為 null 時為 null
   */
  public static List<HashMap<String, Object>> convertJSONArrayToList(JSONArray array, String[] keys) {
    if (array == null) return null;
    List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
    for (int i = 0; i < array.length(); i++) {
      JSONObject obj = array.optJSONObject(i);
      if (obj == null) continue;
      HashMap<String, Object> map = new HashMap<String, Object>();
      Iterator<String> it = obj.keys();
      while (it.hasNext()) {
        String key = it.next();
        if (keys == null || Arrays.asList(keys).contains(key)) map.put(key, obj.opt(key));
      }
      list.add(map);
    }
    return list;
  }
}

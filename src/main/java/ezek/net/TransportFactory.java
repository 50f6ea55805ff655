package ezek.net;

import android.content.Context;

import ezek.tool.ShareTool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP GET helpers. Failures give null or false instead of exceptions.
 */
public class TransportFactory {

  private static final int TIMEOUT = 15 * 1000;

  private static TransportFactory transportFactory;

  private TransportFactory() {
  }

  public static synchronized TransportFactory getInstance() {
    if (transportFactory == null) {
      transportFactory = new TransportFactory();
    }
    return transportFactory;
  }

  /**
   * 檢查網路狀態
   *
   * @return true=有網路，false=無網路
   */
  public boolean haveInternet(Context context) {
    return ShareTool.checkNetWorkState(context);
  }

  /**
   * 以 GET 取得網址內容
   *
   * @param url 網址
   * @return UTF-8 解碼的回應內容，失敗或狀態碼非 2xx 時為 null
   */
  public String transport(String url) {
    HttpURLConnection conn = null;
    try {
      conn = open(url);
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      InputStream is = conn.getInputStream();
      try {
        copy(is, bos);
      } finally {
        is.close();
      }
      return new String(bos.toByteArray(), "UTF-8");
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    } finally {
      if (conn != null) conn.disconnect();
    }
  }

  /**
   * 下載檔案
   *
   * @param url 網址
   * @param fileName 存檔名稱
   * @param dirPath 存檔目錄，不存在時會建立
   * @return true=下載成功；失敗時不留下檔案
   */
  public static boolean downLoadFile(String url, String fileName, String dirPath) {
    File dir = new File(dirPath);
    File file = new File(dir, fileName);
    HttpURLConnection conn = null;
    boolean writing = false, success = false;
    try {
      conn = open(url);
      if (!dir.isDirectory() && !dir.mkdirs()) return false;
      InputStream is = conn.getInputStream();
      try {
        OutputStream os = new FileOutputStream(file);
        writing = true;
        try {
          copy(is, os);
        } finally {
          os.close();
        }
      } finally {
        is.close();
      }
      success = true;
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      if (conn != null) conn.disconnect();
      // A file from an earlier download is kept when this one fails before writing.
      if (writing && !success) file.delete();
    }
    return success;
  }

  /**
   * Connects with GET and throws unless the status is 2xx.
   */
  private static HttpURLConnection open(String url) throws IOException {
    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
    conn.setRequestMethod("GET");
    conn.setConnectTimeout(TIMEOUT);
    conn.setReadTimeout(TIMEOUT);
    int code = conn.getResponseCode();
    if (code < 200 || code > 299) {
      conn.disconnect();
      throw new IOException("HTTP " + code + " from " + url);
    }
    return conn;
  }

  private static void copy(InputStream is, OutputStream os) throws IOException {
    byte[] buffer = new byte[4096];
    int bytes;
    while ((bytes = is.read(buffer)) != -1) {
      os.write(buffer, 0, bytes);
    }
  }
}

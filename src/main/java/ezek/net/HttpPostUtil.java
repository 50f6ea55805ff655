/*
 * Collects text and file parameters in lists, and send() turns them into one multipart/form-data
 * body posted with HttpURLConnection. Each send() picks a new random boundary and builds the whole
 * body in memory before it connects. The reply body is read fully and returned as UTF-8 text, and
 * the connection is disconnected in every case. Parameters are never cleared, so a second send()
 * posts them all again.
 */
package ezek.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Sends text and file parameters as one multipart/form-data POST. Text parts go first, then file
 * parts, each kind in the order it was added.
 */
public class HttpPostUtil {

  /**
   * Used for both the connect timeout and the read timeout, 15 seconds each.
   */
  private static final int TIMEOUT = 15 * 1000;
  /**
   * Multipart bodies separate their lines with CRLF.
   */
  private static final String CRLF = "\r\n";

  private final String url;
  private final List<String[]> textParams = new ArrayList<String[]>();
  /**
   * fileNames and fileDatas are parallel lists; addFileParameter adds to both at once, so index i
   * names the data at index i.
   */
  private final List<String> fileNames = new ArrayList<String>();
  private final List<byte[]> fileDatas = new ArrayList<byte[]>();

  public HttpPostUtil(String url) {
    this.url = url;
  }

  /**
   * 加入文字參數
   *
   * @param name 參數名稱
   * @param value 參數值，null 時送出空字串
   */
  public void addTextParameter(String name, String value) {
    textParams.add(new String[] {name, value == null ? "" : value});
  }

  /**
   * 加入檔案參數，檔名為 name + ".jpg"
   *
   * @param name 參數名稱
   * @param data 檔案內容
   */
  public void addFileParameter(String name, byte[] data) {
    fileNames.add(name);
    fileDatas.add(data);
  }

  /**
   * 送出請求
   *
   * @return UTF-8 解碼的回應內容
   */
  public String send() throws IOException {
    // The boundary is "----" followed by the UUID's 32 hex digits with their dashes removed.
    String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
    byte[] body = buildBody(boundary);

    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
    try {
      conn.setRequestMethod("POST");
      conn.setDoOutput(true);
      conn.setUseCaches(false);
      conn.setConnectTimeout(TIMEOUT);
      conn.setReadTimeout(TIMEOUT);
      conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
      // The body is complete before connecting, so its exact length can be declared and it is sent
      // without chunking.
      conn.setFixedLengthStreamingMode(body.length);

      OutputStream os = conn.getOutputStream();
      try {
        os.write(body);
      } finally {
        os.close();
      }

      // getInputStream throws for an error status, so only a successful reply is returned.
      InputStream is = conn.getInputStream();
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      try {
        byte[] buffer = new byte[4096];
        int bytes;
        while ((bytes = is.read(buffer)) != -1) {
          bos.write(buffer, 0, bytes);
        }
      } finally {
        is.close();
      }
      return new String(bos.toByteArray(), "UTF-8");
    } finally {
      conn.disconnect();
    }
  }

  private byte[] buildBody(String boundary) throws IOException {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    for (String[] param : textParams) {
      write(bos, "--" + boundary + CRLF);
      write(bos, "Content-Disposition: form-data; name=\"" + param[0] + "\"" + CRLF);
      write(bos, CRLF);
      // The value is written as UTF-8 text, and the CRLF ends the part before the next boundary.
      write(bos, param[1] + CRLF);
    }
    for (int i = 0; i < fileNames.size(); i++) {
      String name = fileNames.get(i);
      write(bos, "--" + boundary + CRLF);
      // The filename is always the parameter name plus ".jpg", whatever the bytes hold.
      write(bos, "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + name + ".jpg\"" + CRLF);
      write(bos, "Content-Type: application/octet-stream" + CRLF);
      write(bos, CRLF);
      byte[] data = fileDatas.get(i);
      // Null data gives a part with an empty body.
      if (data != null) bos.write(data);
      write(bos, CRLF);
    }
    // The closing boundary carries a trailing "--" to end the body.
    write(bos, "--" + boundary + "--" + CRLF);
    return bos.toByteArray();
  }

  private static void write(ByteArrayOutputStream bos, String str) throws IOException {
    bos.write(str.getBytes("UTF-8"));
  }
}

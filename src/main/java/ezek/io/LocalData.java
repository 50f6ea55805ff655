package ezek.io;

import android.app.Activity;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Each method reads or writes a whole file in one piece. Objects are converted to and from bytes
 * by ByteArrayUtils.
 */
public class LocalData {

  /**
   * 寫入一物件至指定的 Internal Storage
   *
   * @param act 呼叫的 Activity
   * @param fileName 儲存至 Internal Storage 的檔名
   * @param obj 寫入的物件
   */
  public static void writeData(Activity act, String fileName, Object obj) throws Exception {
    // MODE_PRIVATE without MODE_APPEND replaces any existing file of that name.
    FileOutputStream fos = act.openFileOutput(fileName, Context.MODE_PRIVATE);
    byte[] arr = ByteArrayUtils.toByteArray(obj);
    fos.write(arr);
    fos.close();
  }

  /**
   * 讀取 Internal Storage 上的一物件
   *
   * @param act 呼叫的 Activity
   * @param fileName Internal Storage 的檔名
   *
   * @return 讀取的物件
   */
  public static Object readData(Activity act, String fileName) throws Exception {
    FileInputStream fis = act.openFileInput(fileName);

    byte[] buffer = new byte[512];
    ByteArrayOutputStream bos = new ByteArrayOutputStream(4 * 1024);
    int bytes;

    // Reads in 512-byte chunks until end of stream. The 4 KB buffer grows as needed, so the whole
    // file ends up in memory.
    while((bytes = fis.read(buffer)) != -1) {
      bos.write(buffer, 0, bytes);
    }

    fis.close();
    // Closing a ByteArrayOutputStream has no effect, so toByteArray still works afterwards.
    bos.close();
    byte[] data = bos.toByteArray();
    return ByteArrayUtils.byteArrayToObject(data);
  }

  /**
   * 寫入位元組資料至指定的 Internal Storage
   *
   * @param act 呼叫的 Activity
   * @param fileName 儲存至 Internal Storage 的檔名
   * @param arr 寫入的位元組資料
   */
  public static void writeBytes(Activity act, String fileName, byte[] arr) throws Exception {
    FileOutputStream fos = act.openFileOutput(fileName, Context.MODE_PRIVATE);
    fos.write(arr);
    fos.close();
  }

  /**
   * 讀取 Internal Storage 上的位元組資料
   *
   * @param act 呼叫的 Activity
   * @param fileName Internal Storage 的檔名
   *
   * @return 讀取的位元組資料
   */
  public static byte[] readBytes(Activity act, String fileName) throws Exception {
    FileInputStream fis = act.openFileInput(fileName);

    byte[] buffer = new byte[512];
    ByteArrayOutputStream bos = new ByteArrayOutputStream(4 * 1024);
    int bytes;

    while((bytes = fis.read(buffer)) != -1) {
      bos.write(buffer, 0, bytes);
    }

    fis.close();
    bos.close();
    byte[] data = bos.toByteArray();
    // An empty file yields a zero-length array.
    return data;
  }

  /**
   * 寫入一物件至外部
   *
   * @param filePath 存檔案路徑
   * @param obj 寫入的物件
   */
  public static void writeData(String filePath, Object obj) throws Exception {
    // An existing file at filePath is truncated. Its parent directory must already exist.
    FileOutputStream fos = new FileOutputStream(filePath);
    byte[] arr = ByteArrayUtils.toByteArray(obj);
    fos.write(arr);
    fos.close();
  }

  /**
   * 讀取外部的一物件
   *
   * @param filePath 檔案路徑
   *
   * @return 讀取的物件
   */
  public static Object readData(String filePath) throws Exception {
    FileInputStream fis = new FileInputStream(filePath);

    byte[] buffer = new byte[512];
    ByteArrayOutputStream bos = new ByteArrayOutputStream(4 * 1024);
    int bytes;

    while((bytes = fis.read(buffer)) != -1) {
      bos.write(buffer, 0, bytes);
    }

    fis.close();
    bos.close();
    byte[] data = bos.toByteArray();
    return ByteArrayUtils.byteArrayToObject(data);
  }
}

package ezek.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Converts objects to and from bytes with Java serialization. The object and everything it refers
 * to must be Serializable.
 */
public class ByteArrayUtils {

  /**
   * 物件轉為位元組資料
   *
   * @param obj 可序列化的物件
   * @return 位元組資料
   */
  public static byte[] toByteArray(Object obj) throws IOException {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    ObjectOutputStream oos = new ObjectOutputStream(bos);
    try {
      oos.writeObject(obj);
      oos.flush();
    } finally {
      oos.close();
    }
    return bos.toByteArray();
  }

  /**
   * 位元組資料轉回物件
   *
   * @param data toByteArray 產生的位元組資料
   * @return 物件
   */
  public static Object byteArrayToObject(byte[] data) throws IOException, ClassNotFoundException {
    ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data));
    try {
      return ois.readObject();
    } finally {
      ois.close();
    }
  }
}

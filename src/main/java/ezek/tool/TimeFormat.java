/*
 * Builds and reformats timestamp strings in two year styles: western four-digit years and ROC
 * years (the western year minus 1911). The getters read the device clock into compact digit
 * strings, and the truncators cut those strings by length. The format methods turn compact strings
 * into slash-and-colon forms, mapping ROC years to western ones for parsing and restoring the
 * original year in the output.
 */
package ezek.tool;

import android.text.format.Time;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeFormat {

  /**
   * The private constructor means the class is used only through its static methods.
   */
  private TimeFormat() {
  }

  /**
   * 供外部呼叫，取得目前時間，時間格式為yyymmddHHmmss
   *
   * @return Time
   */
  public static String getTime() {
    Time time = new Time();
    time.setToNow();
    StringBuffer sBuffer = new StringBuffer();
    // ROC year: 2024 gives 113, so 5 March 2024 at 14:07:09 becomes "1130305140709". Time.month
    // counts from 0, hence the +1.
    sBuffer.append(time.year - 1911);
    sBuffer.append(checkDigit(time.month + 1));
    sBuffer.append(checkDigit(time.monthDay));
    sBuffer.append(checkDigit(time.hour));
    sBuffer.append(checkDigit(time.minute));
    sBuffer.append(checkDigit(time.second));
    String strTime = sBuffer.toString();
    return strTime;
  }

  /**
   * 供外部呼叫，取得目前時間，時間格式為yyyymmddHHmmss
   *
   * @return Time
   */
  public static String getTimeWest() {
    Time time = new Time();
    time.setToNow();
    StringBuffer sBuffer = new StringBuffer();
    sBuffer.append(time.year);
    sBuffer.append(checkDigit(time.month + 1));
    sBuffer.append(checkDigit(time.monthDay));
    sBuffer.append(checkDigit(time.hour));
    sBuffer.append(checkDigit(time.minute));
    sBuffer.append(checkDigit(time.second));
    String strTime = sBuffer.toString();
    return strTime;
  }

  /**
   * 供外部呼叫，取得目前日期，時間格式為yyymmdd
   *
   * @return Time
   */
  public static String getTimeToDay() {
    Time time = new Time();
    time.setToNow();
    StringBuffer sBuffer = new StringBuffer();
    sBuffer.append(time.year - 1911);
    sBuffer.append(checkDigit(time.month + 1));
    sBuffer.append(checkDigit(time.monthDay));
    String strTime = sBuffer.toString();
    return strTime;
  }

  /**
   * 供外部呼叫，取得目前日期，時間格式為yyyymmdd
   *
   * @return Time
   */
  public static String getTimeWestToDay() {
    Time time = new Time();
    time.setToNow();
    StringBuffer sBuffer = new StringBuffer();
    sBuffer.append(time.year);
    sBuffer.append(checkDigit(time.month + 1));
    sBuffer.append(checkDigit(time.monthDay));
    String strTime = sBuffer.toString();
    return strTime;
  }

  /**
   * 供外部呼叫，取得目前秒數之後不顯示，時間格式為yyymmddHHmm
   *
   * @param time
   *            時間
   * @return Time
   */
  public static String TimeNoSecond(String time) {
    // Keeps the three-digit year, month, day, hour and minute, so the input needs at least 11
    // characters, which getTime gives while the ROC year has three digits.
    return time.substring(0, 11);
  }

  /**
   * 供外部呼叫，取得目前秒數之後不顯示，時間格式為yyyymmddHHmm
   *
   * @param time
   *            時間
   * @return Time
   */
  public static String TimeNoSecondWest(String time) {
    // The same cut for a four-digit year: "20240305140709" becomes "202403051407".
    return time.substring(0, 12);
  }

  /**
   * 將yyyyMMddHHmmss轉換為yyyy/MM/dd HH:mm:ss
   *
   * @param str
   *            yyyyMMddHHmmss
   * @return yyyyMMddHHmmss轉換為yyyy/MM/dd HH:mm:ss
   */
  public static String dateWestFormat(String str) {
    SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
    Date date = null;

    try {
      // The input must parse, because the result is formatted from the parsed date.
      // SimpleDateFormat is lenient by default, so a day such as 20240230 rolls over into March
      // instead of failing.
      date = formatter.parse(str);
    } catch (ParseException e) {
      e.printStackTrace();
    }

    SimpleDateFormat newFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    // For example, "20240305140709" becomes "2024/03/05 14:07:09". Both formats use the same
    // default time zone, so the clock time comes back unchanged.
    return newFormat.format(date);
  }

  /**
   * 將yyyyMMddHHmm轉換為yyyy/MM/dd HH:mm
   *
   * @param str
   *            yyyyMMddHHmm
   * @return yyyyMMddHHmm轉換為yyyy/MM/dd HH:mm
   */
  public static String dateWestNoSecFormat(String str) {
    SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmm");
    Date date = null;

    try {
      date = formatter.parse(str);
    } catch (ParseException e) {
      e.printStackTrace();
    }

    SimpleDateFormat newFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");

    return newFormat.format(date);
  }

  /**
   * 將yyyyMMdd轉換為yyyy/MM/dd
   *
   * @param str
   *            yyyyMMdd
   * @return yyyyMMdd轉換為yyyy/MM/dd
   */
  public static String dateWestFormatToDay(String str) {
    SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
    Date date = null;

    try {
      date = formatter.parse(str);
    } catch (ParseException e) {
      e.printStackTrace();
    }

    SimpleDateFormat newFormat = new SimpleDateFormat("yyyy/MM/dd");

    return newFormat.format(date);
  }

  /**
   * 將yyyMMddHHmmss轉換為yyy/MM/dd HH:mm:ss
   *
   * @param str
   *            yyyMMddHHmmss
   * @return yyyMMddHHmmss轉換為yyy/MM/dd HH:mm:ss
   */
  public static String dateFormat(String str) {
    // The three-digit ROC year is read as its western year (+1911), so 29 February of a leap year
    // stays a valid date, and it is printed back unchanged.
    SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
    Date date = null;

    try {
      // For example, "1130305140709" is parsed as "20240305140709". Only month to second is
      // printed, after the input's first three characters, giving "113/03/05 14:07:09".
      date = formatter.parse((Integer.parseInt(str.substring(0, 3)) + 1911) + str.substring(3));
    } catch (ParseException e) {
      e.printStackTrace();
    }

    SimpleDateFormat newFormat = new SimpleDateFormat("/MM/dd HH:mm:ss");

    return str.substring(0, 3) + newFormat.format(date);
  }

  /**
   * 將yyyMMddHHmm轉換為yyy/MM/dd HH:mm
   *
   * @param str
   *            yyyMMddHHmm
   * @return yyyMMddHHmm轉換為yyy/MM/dd HH:mm
   */
  public static String dateNoSecFormat(String str) {
    SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmm");
    Date date = null;

    try {
      // The same scheme without seconds: "11303051407" becomes "113/03/05 14:07".
      date = formatter.parse((Integer.parseInt(str.substring(0, 3)) + 1911) + str.substring(3));
    } catch (ParseException e) {
      e.printStackTrace();
    }

    SimpleDateFormat newFormat = new SimpleDateFormat("/MM/dd HH:mm");

    return str.substring(0, 3) + newFormat.format(date);
  }

  /**
   * 將yyyMMdd轉換為yyy/MM/dd
   *
   * @param str
   *            yyyMMdd
   * @return yyyMMdd轉換為yyy/MM/dd
   */
  public static String dateFormatToDay(String str) {
    SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
    Date date = null;

    try {
      // Date only: "1130305" becomes "113/03/05".
      date = formatter.parse((Integer.parseInt(str.substring(0, 3)) + 1911) + str.substring(3));
    } catch (ParseException e) {
      e.printStackTrace();
    }

    SimpleDateFormat newFormat = new SimpleDateFormat("/MM/dd");

    return str.substring(0, 3) + newFormat.format(date);
  }

  /**
   * 判斷取得的數字，若小於10，則於前方補0
   *
   * @return String
   */
  public static String checkDigit(int number) {
    // Pads month, day, hour, minute and second to two digits: 7 gives "07" and 12 gives "12".
    if (number < 10) {
      return "0" + number;
    } else {
      return String.valueOf(number);
    }
  }

  /**
   * 將 "/" 取代成空字串
   *
   * @param str
   *            字串
   * @return String
   */
  public static String replaceString(String str) {
    // replaceAll takes a regex, but "/" has no special meaning in one, so every slash is removed.
    // "113/03/05" becomes "1130305", the form that dateFormatToDay accepts.
    return str.replaceAll("/", "");
  }
}

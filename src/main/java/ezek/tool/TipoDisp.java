package ezek.tool;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Splits the screen's pixel height or width into deg equal parts.
 */
public class TipoDisp {
  /**
   * 將螢幕高度使用所需要的等分比列為等分數，取得所需要等分後的一分解析度(int)
   *
   * @param cont
   *            context
   * @param deg
   *            等分數
   * @return int
   */
  public static int alt_tabs(Context cont, int deg) {
    DisplayMetrics metrics = cont.getResources().getDisplayMetrics();
    int dy = metrics.heightPixels;
    // Integer division drops the remainder, so 1920 / 7 = 274. deg of 0 throws
    // ArithmeticException.
    int alt = dy / deg;
    return alt;
  }

  /**
   * 將螢幕寬度使用所需要的等分比列為等分數，取得所需要等分後的一分解析度(int)
   *
   * @param cont
   *            context
   * @param deg
   *            等分數
   * @return int
   */
  public static int alt_tabsW(Context cont, int deg) {
    DisplayMetrics metrics = cont.getResources().getDisplayMetrics();
    int dx = metrics.widthPixels;
    int alt = dx / deg;
    return alt;
  }

  /**
   * 將螢幕高度使用所需要的等分比列為等分數，取得所需要等分後的一分解析度(double)
   *
   * @param cont
   *            context
   * @param deg
   *            等分數
   * @return double
   */
  public static double alt_tabs(Context cont, double deg) {
    DisplayMetrics metrics = cont.getResources().getDisplayMetrics();
    int dy = metrics.heightPixels;
    // The double overload keeps the fraction: 1920 / 7.0 ≈ 274.29. deg of 0.0 gives Infinity
    // instead of throwing.
    double alt = dy / deg;
    return alt;
  }

  /**
   * 將螢幕寬度使用所需要的等分比列為等分數，取得所需要等分後的一分解析度(double)
   *
   * @param cont
   *            context
   * @param deg
   *            等分數
   * @return double
   */
  public static double alt_tabsW(Context cont, double deg) {
    DisplayMetrics metrics = cont.getResources().getDisplayMetrics();
    int dx = metrics.widthPixels;
    double alt = dx / deg;
    return alt;
  }
}

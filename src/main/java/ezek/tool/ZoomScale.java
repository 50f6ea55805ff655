/*
 * Caches one Activity's screen metrics in a process-wide singleton and derives helpers from them:
 * scaled copies of bitmap drawables and a rough screen-size class from pixels per dpi.
 * getInstance(Activity) must run first, because the no-argument getInstance returns null until it
 * has.
 */
package ezek.tool;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

public class ZoomScale {
  private static ZoomScale zoomScale;
  private static Activity activity;
  private float deviceDpi = (float) 0.0, deviceWidth = (float) 0.0,
          deviceHeight = (float) 0.0;
  private float mDensity;
  private float mScaledDensity = (float) 0.0;

  public float getmScaledDensity() {
    return mScaledDensity;
  }

  public void setmScaledDensity(float mScaledDensity) {
    this.mScaledDensity = mScaledDensity;
  }

  public float getDeviceWidth() {
    return deviceWidth;
  }

  public void setDeviceWidth(float deviceWidth) {
    this.deviceWidth = deviceWidth;
  }

  public float getDeviceHeight() {
    return deviceHeight;
  }

  public void setDeviceHeight(float deviceHeight) {
    this.deviceHeight = deviceHeight;
  }

  public float getDeviceDpi() {
    return deviceDpi;
  }

  public float getmDensity() {
    return mDensity;
  }

  private ZoomScale(Activity act) {
    activity = act;
    DisplayMetrics metrics = new DisplayMetrics();
    activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    deviceWidth = metrics.widthPixels;
    deviceHeight = metrics.heightPixels;
    deviceDpi = metrics.densityDpi;
    mDensity = metrics.density;
    mScaledDensity = metrics.scaledDensity;
  }

  public static ZoomScale getInstance(Activity act) {
    if (zoomScale == null) {
      // Only the first call reads the metrics. Later calls return the cached instance and ignore
      // their Activity, so the values stay those of the first call.
      zoomScale = new ZoomScale(act);
    }
    return zoomScale;
  }

  public static ZoomScale getInstance() {
    if (zoomScale != null) {
      return zoomScale;
    }

    return null;
  }

  public Bitmap getBitmap(Drawable drawable, float scaleWidth, float ScaleHeight) {

    // The drawable must be a BitmapDrawable, or the cast throws ClassCastException. The factors
    // multiply the source size, so 0.5 and 0.5 halve both sides.
    BitmapDrawable db = (BitmapDrawable) drawable;

    Bitmap originalImage = db.getBitmap();

    Matrix matrix = new Matrix();

    matrix.postScale(scaleWidth, ScaleHeight);

    return Bitmap.createBitmap(originalImage, 0, 0, originalImage.getWidth(),
            originalImage.getHeight(), matrix, true);

  }

  public static int normal = 0;
  public static int large = 1;
  public static int xlarge = 2;

  /**
   * 取得尺寸裝置類型
   *
   * @return 0: 正常尺寸, 1: 大尺寸, 2: 超大尺寸
   */
  public int getLayoutType() {
    // Pixels divided by dpi give inches. A 1080x1920 screen at 480 dpi is 2.25 by 4, under 3 and
    // 5, so it is normal. A 1600x2560 screen at 320 dpi is 5 by 8, so it is xlarge.
    if (deviceWidth / deviceDpi < 3 && deviceHeight / deviceDpi < 5) {
      return normal;
    } else if (deviceWidth / deviceDpi < 5 && deviceHeight / deviceDpi < 6) {
      return large;
    } else {
      return xlarge;
    }
  }

  public static boolean isNormalDevice(Resources res) {
    // Uses the system's own size bucket from the configuration, not the cached metrics, so it
    // needs no instance.
    return ((res.getConfiguration().screenLayout &Configuration.SCREENLAYOUT_SIZE_MASK) ==
            Configuration.SCREENLAYOUT_SIZE_NORMAL);
  }

}

/*
 * Static Bitmap helpers for photos. They read an image file's EXIF orientation and rotate the
 * decoded bitmap to match, shrink large bitmaps by a size-dependent factor, and stamp text onto a
 * copy of a bitmap. resolveBitmapOrientation and applyOrientation are meant to be chained: the
 * first gives the EXIF code that the second switches on. Apart from the unchanged case in
 * applyOrientation, every method returns a new bitmap built by Bitmap.createBitmap and leaves its
 * input untouched.
 */
package ezek.image;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.ExifInterface;

import java.io.File;
import java.io.IOException;

public class ImageFormat {

  /**
   * 取得 Bitmap 圖像的方向
   *
   * @param bitmapFile
   *            Bitmap 檔
   * @return Bitmap 方向
   */
  public static int resolveBitmapOrientation(File bitmapFile) throws IOException {
    ExifInterface exif = new ExifInterface(bitmapFile.getAbsolutePath());
    // A file with no orientation tag reads as ORIENTATION_NORMAL, so callers always get a usable
    // code. A file that cannot be opened makes the ExifInterface constructor throw IOException.
    return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
  }

  /**
   * 調整 Bitmap 圖像的呈現方向
   *
   * @param bitmap
   *            bitmap 圖像
   * @param orientation
   *            Bitmap 方向
   * @return 調整後的 Bitmap 圖像
   */
  public static Bitmap applyOrientation(Bitmap bitmap, int orientation) {
    int rotate;
    // Only the three pure rotations are handled. Any other code, including NORMAL and the mirrored
    // orientations, returns the very same bitmap object.
    switch (orientation) {
      case ExifInterface.ORIENTATION_ROTATE_90:
        rotate = 90;
        break;
      case ExifInterface.ORIENTATION_ROTATE_180:
        rotate = 180;
        break;
      case ExifInterface.ORIENTATION_ROTATE_270:
        rotate = 270;
        break;
      default:
        return bitmap;
    }

    int w = bitmap.getWidth();
    int h = bitmap.getHeight();

    Matrix mtx = new Matrix();
    mtx.postRotate(rotate);

    // createBitmap sizes the result to the transformed bounds, so 90 and 270 degrees swap width
    // and height (a 4000x3000 photo becomes 3000x4000). Filtering smooths the resampled pixels.
    return Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
  }

  public static Bitmap small(Bitmap bitmap) {
    Matrix matrix = new Matrix();

    // The first threshold that either side exceeds picks the factor: above 2000 px a quarter,
    // above 1000 a half, above 800 0.8. For example, 3000x1500 becomes 750x375 and 1200x900
    // becomes 600x450. A bitmap with no side over 800 keeps its size under the identity matrix.
    if (bitmap.getWidth() > 2000 || bitmap.getHeight() > 2000) {
      matrix.postScale((float) 0.25, (float) 0.25);
    } else if (bitmap.getWidth() > 1000 || bitmap.getHeight() > 1000) {
      matrix.postScale((float) 0.5, (float) 0.5);
    } else if (bitmap.getWidth() > 800 || bitmap.getHeight() > 800) {
      matrix.postScale((float) 0.8, (float) 0.8);
    }

    Bitmap resizeBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

    return resizeBmp;
  }

  /**
   * 設定數量文字於原始BMP檔
   *
   * @param bmp
   *            原始BMP檔
   * @param text
   *            顯示資訊
   * @return新產生BMP檔
   */
  public static Bitmap setTextToBmp(Bitmap bmp, String text) {

    Bitmap bmpAddWord = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bmpAddWord);

    Paint iconPaint = new Paint();
    iconPaint.setDither(true);
    iconPaint.setFilterBitmap(true);
    Rect src = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
    Rect dst = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
    canvas.drawBitmap(bmp, src, dst, iconPaint);
    Paint countPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);
    countPaint.setColor(0xffffff00);
    countPaint.setTextSize(30);
    countPaint.setTypeface(Typeface.SANS_SERIF);
    countPaint.setTextAlign(Paint.Align.RIGHT);
    // Right alignment puts the end of the opaque yellow text 20 px inside the right edge, with its
    // baseline 40 px from the top, so longer text grows leftward. The 30 px size does not scale
    // with the bitmap.
    canvas.drawText(text, bmp.getWidth() - 20, 40, countPaint);

    return bmpAddWord;
  }

  /**
   * 設定姓名於原始BMP檔
   *
   * @param bmp
   *            原始BMP檔
   * @param text
   *            顯示資訊
   * @return新產生BMP檔
   */
  public static Bitmap setNameToBmp(Bitmap bmp, String text) {
    Bitmap bmpAddWord = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bmpAddWord);
    Paint iconPaint = new Paint();
    iconPaint.setDither(true);
    iconPaint.setFilterBitmap(true);
    Rect src = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
    Rect dst = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
    canvas.drawBitmap(bmp, src, dst, iconPaint);
    Paint mpaint = new Paint();
    mpaint.setStyle(Paint.Style.FILL);
    // Alpha 0.7*255 truncates to 178, so the white box behind the name is about 70% opaque.
    int a = (int) (0.7 * 255); // 變透明
    int r = 255;
    int g = r;// 變白
    int b = g;
    int ar = Color.argb(a, r, g, b);
    mpaint.setColor(ar);
    int wh = 50;
    int lenWidth = text.length() * wh; // 定義方形所需長度
    int lenHeight = text.length() * 40;
    lenHeight = lenHeight / 3;
    int xl = 40;
    int xr = 40; // 重新定義x邊長
    int ct = 112; // 重新定義底部長度
    int cd = 22;
    int td = 40;
    // Worked example for a 1000x800 bitmap and a four-character name: lenWidth is 200 and
    // lenHeight is 160/3 = 53. The box therefore spans x 312.3 to 702.9 and y 688 to 778, and the
    // blue 80 px text starts at x 352.3 on baseline 760.
    canvas.drawRect((float) ((bmp.getWidth() / 2 - lenWidth / 2 - xl) - 0.9 * lenHeight),
                    (float) (bmp.getHeight() - ct),
                    (float) ((bmp.getWidth() / 2 + lenWidth + xr) - 0.7 * lenHeight),
                    (float) (bmp.getHeight() - cd), mpaint);
    Paint countPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);
    countPaint.setColor(0xff0000ff);
    countPaint.setTextSize(80);
    countPaint.setTypeface(Typeface.SANS_SERIF);
    canvas.drawText(text, (float) ((bmp.getWidth() / 2 - lenWidth / 2) - 0.9 * lenHeight), (float) (bmp.getHeight() - td),
                    countPaint);

    return bmpAddWord;
  }

}

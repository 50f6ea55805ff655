/*
 * Converts location values to decimal degrees. dms2Dbl parses degree, minute and second rationals,
 * and the getters round a Location's coordinates to six decimals as Float.
 */
package ezek.tool;

import android.location.Location;

import java.text.NumberFormat;
import java.util.Locale;

public class LocationFormat {

  public static double dms2Dbl(String sDMS) {
    double dRV = 999.0;
    try {
      // Expects "num/den,num/den,num/den", so "25/1,30/1,36/1" gives 25 + 0.5 + 0.01 = 25.51.
      // Malformed input returns 999.0 if the first part fails, and otherwise the sum built so far.
      String[] DMSs = sDMS.split(",", 3);
      String s[] = DMSs[0].split("/", 2);
      dRV = (Double.valueOf(s[0])) / (Double.valueOf(s[1]));
      s = DMSs[1].split("/", 2);
      dRV += ((Double.valueOf(s[0])) / (Double.valueOf(s[1]))) / 60;
      s = DMSs[2].split("/", 2);
      dRV += ((Double.valueOf(s[0])) / (Double.valueOf(s[1]))) / 3600;
    } catch (Exception e) {
    }
    return dRV;
  }

  public static Float getLatitude(Location location)
  {

    // Float.valueOf reads only a decimal point, whatever the device's locale
    NumberFormat nf = NumberFormat.getInstance(Locale.US);
    nf.setMinimumFractionDigits(6);
    return Float.valueOf(nf.format(location.getLatitude()));
  }

  public static  Float getLongitude(Location location)
  {

    // Float.valueOf reads only a decimal point, whatever the device's locale
    NumberFormat nf = NumberFormat.getInstance(Locale.US);
    nf.setMinimumFractionDigits(6);
    return Float.valueOf(nf.format(location.getLongitude()));

  }
}

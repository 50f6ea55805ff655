/*
 * Tests whether a point lies inside a polygon of "lat,lng" vertex strings and, if not, how far it
 * is from the polygon's edges. setLocationVertixs strips spaces, stores the vertices and caches
 * the doubled shoelace area. isInTheLocation compares that area with the summed areas of the
 * triangles the point forms with each edge, within a relative tolerance. getDistance returns 0
 * inside and otherwise the nearest edge distance in kilometres.
 */
package ezek.tool;

public class LocationChecker {

  private String[] locationVertix;
  private double totalArea;
  /**
   * Relative tolerance. The default 0.00001 accepts a triangle-area sum that differs from the
   * polygon area by less than 0.001%.
   */
  private double error = 0.00001;

  private static String[] STRING_REPLACE_REG = {" "};

  public LocationChecker(String... vertixs) {
    setLocationVertixs(vertixs);
  }

  /**
   * 設定一個需判斷的地區
   *
   * @param vertixs 為一個點一個點的設定 ex 緯度,經度
   */
  public void setLocationVertixs(String... vertixs) {
    // With fewer than three vertices there is no polygon, so three identical origin points are
    // used, which gives a zero area.
    if(vertixs.length < 3) {
      //配置無效
      vertixs = new String[] {"0,0", "0,0", "0,0"};
    }

    for(int ii=0; ii<vertixs.length; ii++) {
      vertixs[ii] = modifyVertix(vertixs[ii]);
    }

    this.locationVertix = vertixs;
    this.totalArea = computeMatrix(this.locationVertix);
  }

  /**
   * 設定判斷差異
   *
   * @param error 精度
   */
  public void setError(double error) {
    this.error = error;
  }

  /**
   * 判斷目前的虛擬點是否在原先設定好的區域範圍內
   *
   * @param vertix 點的經緯度
   */
  public boolean isInTheLocation(String vertix) {
    double localTotal = 0;

    for(int p=0; p<this.locationVertix.length; p++) {
      localTotal += computeMatrix(this.locationVertix[p], this.locationVertix[(p+1) % this.locationVertix.length], vertix);
    }

    // For example, a polygon area of 2.0 and a triangle sum of 2.00001 give 0.000005, which is
    // under the default error, so the point counts as inside.
    return (Math.abs(this.totalArea - localTotal) / this.totalArea) < this.error;
  }

  /**
   * 取得此虛擬點至設定的區域之最短距離
   *
   * @return 距離
   */
  public double getDistance(String vertix) {
    if(isInTheLocation(vertix)) return 0.0f;

    double tmp = 0;
    double min = Double.MAX_VALUE;
    for(int i = 0; i < this.locationVertix.length; i ++) {
      tmp = computeLineDistance(this.locationVertix[i], this.locationVertix[(i+1) % this.locationVertix.length], vertix);
      if(min > tmp) min = tmp;
    }

    return min;
  }

  /**
   * 修整傳入的座標值位址字串
   *
   * @param vertix 一組點位址
   * @return 修整後的點位址
   */
  private String modifyVertix(String vertix) {
    for(int i=0; i<STRING_REPLACE_REG.length; i++)
      vertix = vertix.replaceAll(STRING_REPLACE_REG[i], "");

    return vertix;
  }

  /**
   * 計算虛擬點至鄰邊的最短距離
   *
   * @return 參考值
   */
  private double computeLineDistance(String lv1, String lv2, String v) {

    String[] tmp = divideLocation(lv1);
    double x1 = Double.parseDouble(tmp[1]);
    double y1 = Double.parseDouble(tmp[0]);
    tmp = divideLocation(lv2);
    double x2 = Double.parseDouble(tmp[1]);
    double y2 = Double.parseDouble(tmp[0]);
    String[] tmp1 = divideLocation(v);
    double x0 = Double.parseDouble(tmp1[1]);
    double y0 = Double.parseDouble(tmp1[0]);

    double m = (y2 - y1) / (x2 - x1);
    double a = m;
    double b = -1;
    double c = -m*x1 + y1;

    double distance = Math.abs(a*x0 + b*y0 + c) / Math.sqrt(a*a + b*b);

    //求垂足座標：過虛擬點的垂線與鄰邊的交點
    double a2 = -1 / m;
    double b2 = -1;
    double c2 = x0 / m + y0;

    // The foot is where the line through the two vertices (slope m) meets the line through the
    // point with slope -1/m, solved by Cramer's rule. The second line supplies a2, b2 and c2.
    double footX = -(c2*b-c*b2) / (a2*b-a*b2);
    double footY = (-c2 - a2*footX) / b2;

    //三角形距離
    return computeDistence(x0, y0, footX, footY);
  }

  /**
   * 計算多邊形區域面積參考值
   *
   * @return 參考值
   */
  private double computeMatrix(String... vertixs) {
    double matrix = 0;
    int totalVertix = vertixs.length;

    double[] x = new double[totalVertix];
    double[] y = new double[totalVertix];

    for(int ii=0; ii<totalVertix; ii++) {
      String[] tmp = divideLocation(vertixs[ii]);
      x[ii%totalVertix] = Double.parseDouble(tmp[1]);
      y[ii%totalVertix] = Double.parseDouble(tmp[0]);
    }

    // This is the shoelace sum without halving, so the result is twice the area in degree units.
    // Vertices "0,0","0,1","1,1","1,0" give 2.
    for(int i=0; i<totalVertix; i++) {
      matrix += x[i] * y[(i+1) % totalVertix];
    }

    double tmp = 0;
    for(int i=totalVertix; i>=1; i--) {
      tmp += x[i%totalVertix] * y[i-1];
    }
    matrix -= tmp;

    return Math.abs(matrix);
  }

  private String[] divideLocation(String loc) {
    return loc.split(",");
  }

  private double computeDistence(double lot1, double lat1, double lot2, double lat2) {
    final double PI = 3.141592653589793D; //圓周率
    final double R = 6371229D; //地球的半徑
    double x, y;
    // Equirectangular approximation: degree differences become metres on a sphere of radius R,
    // with longitude shortened by the cosine of the mean latitude, then the result is divided by
    // 1000 for kilometres. A difference of 0.001 degree of latitude gives about 0.111.
    x = (lot2 - lot1) * PI * R
        * Math.cos( ((lat1+lat2)/2) * PI / 180) / 180;
    y = (lat2 - lat1) * PI * R / 180;
    return Math.hypot(x, y) / 1000;
  }

}

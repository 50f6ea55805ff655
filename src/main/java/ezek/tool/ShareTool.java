/*
 * Static helpers for an Android app. They check the network, GPS, the camera and runtime
 * permissions, and can raise alert dialogs. They geocode through a JSON web service using
 * TransportFactory and JsonTool, decode, scale and rotate bitmaps, and handle maps, URL queries
 * and files. Direction-marker helpers read the pin and the direction code from the GlobalVar
 * singleton. The photo path runs in order: takePicture has the camera write into tmpFile, then
 * stampPhoto decodes that file downsampled, rotates it, stamps text on it and writes it back.
 * Apart from the public, non-final Taiwan bounds, the class keeps no state of its own.
 */
package ezek.tool;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import com.sellavel.cpamibe.R;
import com.sellavel.cpamibe.pubVar.GlobalVar;
import com.fortysevendeg.swipelistview.SwipeListView;

import ezek.image.ImageFormat;
import ezek.io.JsonTool;
import ezek.net.TransportFactory;
import ezek.ui.swipelistview.SettingsManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareTool
{
	// 權限判斷
	public static final String	PERMISSION_LOCATION	= "0";
	/**
	 * These are one-character codes that hasPermission tests with contains. A caller can combine
	 * them in one string, such as "012", to check location, camera and storage together.
	 */
	public static final String	PERMISSION_CAMERA	= "1";
	public static final String	PERMISSION_STORAGE	= "2";
	
	/**
	 * 檢查網路狀態
	 * 
	 * @return true=有網路，false=無網路
	 */
	public static boolean checkNetWorkState(Context context)
	{
		// 開始判斷
		ConnectivityManager mConnectivityManager;
		NetworkInfo mNetworkInfo;
		// 取得連線狀態
		mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// 取得網路資訊
		mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
		// 判斷網路資訊
		if (mNetworkInfo != null)
		{
			// getActiveNetworkInfo gives null when no network is active, which counts as offline.
			// A network that exists must also report isConnected, so one that is still connecting
			// also yields false.
			return mNetworkInfo.isConnected();
		}
		else
		{
			return false;
		}
	}
	
	public static void openSettingGPS(Context context)
	{
	}
	
	/**
	 * 儲存容量單位轉換 (Byte轉MByte、Kb)
	 * 
	 * @param iByteSize 容量位元組(Byte)
	 * @return String
	 */
	public static String sizeByteTransform(int iByteSize)
	{
		try
		{
			String s_TransformSize = null;
			int iKiloByte = iByteSize;
			int iMegaByte = 0;
			// Inputs of 1048576 or more split into whole megabytes plus the kilobytes of the
			// remainder. For example, 1572864 gives 1 M with a remainder of 524288, which becomes
			// 512, so the result is "1 M 512 Kb". A remainder under 1024 leaves just "1 M ".
			if (iKiloByte >= 1024 * 1024)
			{
				// MB
				iMegaByte = (iKiloByte - (iKiloByte % (1024 * 1024))) / (1024 * 1024);
				iKiloByte = iKiloByte % (1024 * 1024);
				
				s_TransformSize = iMegaByte + " M ";
				if (iKiloByte >= 1024)
				{
					// Kb
					iKiloByte = (iKiloByte - (iKiloByte % 1024)) / 1024;
					s_TransformSize += iKiloByte + " Kb";
				}
			}
			else if (iKiloByte >= 1024)
			{
				// Kb
				iKiloByte = (iKiloByte - (iKiloByte % 1024)) / 1024;
				// Under a megabyte, leftover bytes are dropped by the integer division, so 5000
				// gives 4 and the result is "4 Kb ".
				s_TransformSize = iKiloByte + " Kb ";
			}
			else
			{
				// byte
				s_TransformSize = iMegaByte + " Kb " + iKiloByte + " byte";
			}
			
			// In the byte branch iMegaByte is still 0, so 500 becomes "0 Kb 500 byte". Negative
			// inputs also land in that branch. Any exception returns null.
			return s_TransformSize;
		}
		catch (Exception eException)
		{
			System.out.println("Exception error sizeByteTransform(int) :" + eException.getMessage());
			return null;
		}
	}
	
	/**
	 * 地址轉換為經緯度 EX : 傳送 台北市 回傳 緯度,經度
	 * 
	 * @param youraddress
	 * @return String
	 */
	public static String getLatLongFromGivenAddress(String youraddress)
	{
		// The result is "lat,lng" from the first geocoding result. It is the empty string when the
		// request, the parse or any expected JSON key fails, because every exception is caught and
		// only printed.
		String getLatLng = "";
		double lat = 0.0, lng = 0.0;
		try
		{
			// The address is URL-encoded as UTF-8 so that spaces and Chinese characters survive in
			// the query string. The response language is fixed to zh-TW.
			String address = "http://maps.google.com/maps/api/geocode/json?address="
					+ URLEncoder.encode(youraddress, "UTF-8") + "&sensor=false&language=zh-TW";
			TransportFactory tf = TransportFactory.getInstance();
			String response = tf.transport(address);
			JSONObject jsonObject = JsonTool.toJsonObject(response);
			
			// Only results[0] is read, so an ambiguous address resolves to the service's first
			// match. An empty results array throws, and the method returns "".
			lng = ((JSONArray) jsonObject.get("results")).getJSONObject(0).getJSONObject("geometry")
					.getJSONObject("location").getDouble("lng");
			lat = ((JSONArray) jsonObject.get("results")).getJSONObject(0).getJSONObject("geometry")
					.getJSONObject("location").getDouble("lat");
			
			getLatLng = lat + "," + lng;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return getLatLng;
	}
	
	/**
	 * AlertDialog 的提示框
	 */
	public static void alertMessage(Context context, String title, String message)
	{
		// The dialog cannot be cancelled and its positive button has no listener, so it closes
		// only through that button and no callback runs.
		new AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(false)
				.setPositiveButton("知道了", null).show();
	}
	
	/**
	 * AlertDialog 的提示框後結束程式
	 */
	public static void alertMessageExit(Context context, String title, String message)
	{
		// The only button ends the whole process with System.exit(0). Because the dialog cannot be
		// cancelled, back cannot dismiss it, so once it is shown, leaving it means exiting.
		new AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(false)
				.setPositiveButton("知道了", new AlertDialog.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						System.exit(0);
					}
				}).show();
	}
	
	/**
	 * A missing key, or a value that cannot be read as a string, gives "". The JSONException is
	 * swallowed, so callers cannot tell a missing key from an empty value.
	 */
	public static String getJSONObjectString(JSONObject jsonObject, String key)
	{
		String returnVal = "";
		try
		{
			returnVal = jsonObject.getString(key);
		}
		catch (JSONException e)
		{
		}
		return returnVal;
	}
	
	/**
	 * Reads outWidth and outHeight, which a bounds-only decode must have filled, and takes the
	 * larger of the two rounded ratios. For example, 4000x3000 against a request of 1000x1000
	 * gives ratios 4 and 3 and returns 4. Images already within the request return 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
	{
		// 原始圖片 row & col
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		// 原始圖片 row & col 有大於寬高就 downscale
		if (height > reqHeight || width > reqWidth)
		{
			final int heightRatio = Math.round((float) height / (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);
			inSampleSize = heightRatio < widthRatio ? widthRatio : heightRatio;
		}
		// 回傳縮放階層(例 inSampleSize = 2，表示縮放為 1/2)
		return inSampleSize;
	}
	
	public static Bitmap decodeSampledBitmapFromFile(String pathName, int reqWidth, int reqHeight)
	{
		// 第一次解析將 inJustDecodeBounds 設定為 true，來取得圖片寬高
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds true, this call allocates no pixels and only fills the bounds
		// that calculateInSampleSize reads. Without it both stay 0 and the sample size is 1.
		BitmapFactory.decodeFile(pathName, options);
		// 呼叫上方定義的方法計算 inSampleSize 值
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		// 使用取得的 inSampleSize 值再次解析圖片
		options.inJustDecodeBounds = false;
		// The second pass decodes at the chosen sample size. decodeFile returns null when the file
		// cannot be decoded, and stampPhoto checks for that.
		Bitmap bitmap = BitmapFactory.decodeFile(pathName, options);
		
		return bitmap;
	}
	
	/**
	 * Decodes the whole array with a 32 KB scratch buffer. buffArray must not be null, because its
	 * length is read. The result is null when the bytes are not an image.
	 */
	public static Bitmap Bitmap_process(byte[] buffArray)
	{
		// 解碼設定，暫存空間 32KB
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inDither = false;
		options.inPurgeable = true;
		options.inInputShareable = true;
		options.inTempStorage = new byte[32 * 1024];
		
		Bitmap imageBitmap = BitmapFactory.decodeByteArray(buffArray, 0, buffArray.length, options);
		return imageBitmap;
	}
	
	/**
	 * Reads one byte at a time through the buffered stream until read returns -1, collecting
	 * everything in memory. URL and network errors propagate to the caller.
	 */
	public static byte[] getUrlBytes(String urlString) throws Exception
	{
		URL url = new URL(urlString);
		InputStream in = new BufferedInputStream(url.openStream());
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		for (int i = in.read(); i > -1; i = in.read())
		{
			bos.write(i);
		}
		
		bos.flush();
		byte[] byteArray = bos.toByteArray();
		return byteArray;
	}
	
	/**
	 * The bounding box that getAddressFrom checks with strict comparisons before making any
	 * network call. A point outside it returns "0".
	 */
	public static double TAIWAN_LATITUDE_MIN = 21.698265;
	public static double TAIWAN_LATITUDE_MAX = 25.482951;
	public static double TAIWAN_LONGITUDE_MIN = 120.190430;
	public static double TAIWAN_LONGITUDE_MAX = 121.970215;
	
	/**
	 * Reverse-geocodes a coordinate pair into an address of county, town, road and number. It
	 * returns "0" outside the box or on any exception inside the try. It returns "" when the
	 * status is not OK or when no street_address or route result exists. The inputs are parsed
	 * before the try, so non-numeric text throws NumberFormatException to the caller.
	 */
	public static String getAddressFrom(String GPS_Latitude_Value, String GPS_Longitude_Value)
	{
		
		String estimateAddresss_county = "";
		String estimateAddresss_cityOR_countryside = "";
		String estimateAddresss_roadOR_street = "";
		String estimateAddresss_number = "";
		String address = "";
		String address_url = "";
		double lat = 0.0, lng = 0.0;
		
		lat = Double.parseDouble(GPS_Latitude_Value);
		lng = Double.parseDouble(GPS_Longitude_Value);
		
		if (lat > TAIWAN_LATITUDE_MIN && lat < TAIWAN_LATITUDE_MAX && lng > TAIWAN_LONGITUDE_MIN
				&& lng < TAIWAN_LONGITUDE_MAX)
		{
			// The caller's original strings, not the parsed doubles, are placed in the URL.
			address_url = "http://maps.googleapis.com/maps/api/geocode/json?latlng=" + GPS_Latitude_Value + ","
					+ GPS_Longitude_Value + "&sensor=false&language=zh-TW";
			try
			{
				TransportFactory tf = TransportFactory.getInstance();
				String response = tf.transport(address_url);
				JSONObject jsonObject = JsonTool.toJsonObject(response);
				if (jsonObject != null)
				{
					
					if ("OK".equals(jsonObject.getString("status")))
					{
						JSONArray jArrayResults = jsonObject.getJSONArray("results");
						
						// get jArrayResults if types is [street_address] or [route]
						for (int i = 0; i < jArrayResults.length(); i++)
						{
							// Only the first entry of each result's types array is compared. The
							// first result whose primary type is street_address or route is used,
							// and the break stops the search there.
							if (jArrayResults.getJSONObject(i).getJSONArray("types").getString(0)
									.equals("street_address")
									|| jArrayResults.getJSONObject(i).getJSONArray("types").getString(0)
											.equals("route"))
							{
								
								JSONArray jAdd = jArrayResults.getJSONObject(i).getJSONArray("address_components");
								
								for (int st = 0; st < jAdd.length(); st++)
								{
									
									// Components are matched by their primary type. Level 1
									// becomes the county. Level 3 or level 4 becomes the town, and
									// the later one in the array wins when both appear. route
									// becomes the road, and street_number gets 號 appended.
									if (jAdd.getJSONObject(st).getJSONArray("types").getString(0)
											.equals("administrative_area_level_1"))
									{
										estimateAddresss_county = jAdd.getJSONObject(st).getString("long_name");
									}
									else if (jAdd.getJSONObject(st).getJSONArray("types").getString(0)
											.equals("administrative_area_level_3"))
									{
										estimateAddresss_cityOR_countryside = jAdd.getJSONObject(st).getString(
												"long_name");
									}
									else if (jAdd.getJSONObject(st).getJSONArray("types").getString(0)
											.equals("administrative_area_level_4"))
									{
										estimateAddresss_cityOR_countryside = jAdd.getJSONObject(st).getString(
												"long_name");
									}
									else if (jAdd.getJSONObject(st).getJSONArray("types").getString(0).equals("route"))
									{
										estimateAddresss_roadOR_street = jAdd.getJSONObject(st).getString("long_name");
									}
									else if (jAdd.getJSONObject(st).getJSONArray("types").getString(0)
											.equals("street_number"))
									{
										estimateAddresss_number = jAdd.getJSONObject(st).getString("long_name") + "號";
									}
								}
								break;
							}
						}
						/** get address ** */
						address = estimateAddresss_county + estimateAddresss_cityOR_countryside
								+ estimateAddresss_roadOR_street + estimateAddresss_number;
					}
				}
			}
			catch (Exception e)
			{
				return "0";
			}
			
		}
		else
		{
			return "0";
		}
		
		// Parts that were not found stay "", so a route-only match gives county, town and road
		// with no number.
		return address;
	}
	
	public static String[] getMapValues(Map<String, String> map)
	{
		// The array is sized from the entry count, and the values follow the map's iteration
		// order, which a HashMap does not specify.
		String[] values = new String[map.entrySet().size()];
		int count = 0;
		for (Map.Entry<String, String> m : map.entrySet())
		{
			values[count] = m.getValue();
			count++;
		}
		return values;
	}
	
	/**
	 * Returns the first key in iteration order whose value equals the argument, or "" when none
	 * matches. A null value stored in the map throws NullPointerException at equals.
	 */
	public static String getKeysByValue(Map<String, String> map, String value)
	{
		for (Map.Entry<String, String> entry : map.entrySet())
		{
			if (entry.getValue().equals(value))
			{
				return entry.getKey();
			}
		}
		return "";
	}
	
	/**
	 * Returns the EXIF orientation tag, or ORIENTATION_NORMAL when the tag is absent. An
	 * IOException from reading the file propagates.
	 */
	public static int resolveBitmapOrientation(File bitmapFile) throws IOException
	{
		ExifInterface exif = new ExifInterface(bitmapFile.getAbsolutePath());
		return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
	}
	
	/**
	 * Only the three pure rotations are handled. Every other tag, including normal and the
	 * mirrored ones, returns the same bitmap instance. Otherwise a new filtered bitmap is built,
	 * and for 90 or 270 its width and height are swapped.
	 */
	public static Bitmap applyOrientation(Bitmap bitmap, int orientation)
	{
		
		int rotate = 0;
		
		switch (orientation)
		{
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
		
		return Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
	}
	
	/**
	 * The scale is chosen by whichever side is larger: above 2000 gives 1/4, above 1000 gives 1/2,
	 * above 800 gives 4/5, and anything else is left unscaled. For example, 2400x1800 becomes
	 * 600x450 and 900x600 becomes 720x480. With the identity matrix, createBitmap may return the
	 * source object.
	 */
	public static Bitmap small(Bitmap bitmap)
	{
		Matrix matrix = new Matrix();
		if (bitmap.getWidth() > 2000 || bitmap.getHeight() > 2000)
		{
			matrix.postScale(0.25f, 0.25f); /** 長寬縮小1/4 */
		}
		else
		{
			if (bitmap.getWidth() > 1000 || bitmap.getHeight() > 1000)
			{
				matrix.postScale(0.5f, 0.5f); /** 長寬縮小1/2 */
			}
			else
			{
				if (bitmap.getWidth() > 800 || bitmap.getHeight() > 800)
					matrix.postScale(0.8f, 0.8f); /** 長寬縮小4/5 */
			}
		}
		
		Bitmap resizeBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		return resizeBmp;
	}
	
	/**
	 * setFilters replaces the whole filter array, so both branches also drop any other filters
	 * already set on the view.
	 */
	public static void lockUnlock(TextView editText, boolean lock)
	{
		if (lock)
		{
			editText.setFilters(new InputFilter[] { new InputFilter()
			{
				public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
				{
					// The dest text an edit would replace (a deletion, or a selection typed or
					// pasted over) is put back, and any insertion adds nothing, so the text cannot
					// change while locked.
					return dest.subSequence(dstart, dend);
				}
			} });
		}
		else
		{
			editText.setFilters(new InputFilter[] { new InputFilter()
			{
				@Override
				public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
				{
					// An InputFilter that returns null accepts the source unchanged, so editing
					// works normally again.
					return null;
				}
			} });
		}
	}
	
	/**
	 * Dismisses only when a dialog exists, so callers can call it whether or not one was created.
	 */
	public static void closePro(ProgressDialog proDialog)
	{
		if (proDialog != null)
		{
			proDialog.dismiss();
		}
	}
	
	/**
	 * Base64.DEFAULT inserts line breaks, so the output ends with a newline. Any exception,
	 * including one from a null id, leaves the result as "".
	 */
	public static String encodeBase64(String id)
	{
		
		String encodeStr = "";
		
		try
		{
			encodeStr = Base64.encodeToString(id.getBytes("UTF-8"), Base64.DEFAULT);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return encodeStr;
	}
	
	/**
	 * Decodes the Base64 and reads the bytes as UTF-8. Invalid input makes decode throw, which is
	 * caught, so the result is "".
	 */
	public static String decodeBase64(String str)
	{
		
		String decodeStr = "";
		
		try
		{
			byte[] data = Base64.decode(str, Base64.DEFAULT);
			decodeStr = new String(data, "UTF-8");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return decodeStr;
	}
	
	/**
	 * Probes the camera by opening it and round-tripping its parameters. Any exception, including
	 * the null Camera.open gives on a device without a back camera, marks it unusable. When the
	 * camera was opened it is always released, and a failed release also counts as unusable.
	 */
	public static boolean cameraIsCanUse(Context context, boolean showMessage)
	{
		boolean isCanUse = true;
		Camera mCamera = null;
		try
		{
			mCamera = Camera.open();
			Camera.Parameters mParameters = mCamera.getParameters();
			mCamera.setParameters(mParameters);
		}
		catch (Exception e)
		{
			isCanUse = false;
		}
		
		if (mCamera != null)
		{
			try
			{
				mCamera.release();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				isCanUse = false;
			}
		}
		
		if (!isCanUse && showMessage)
		{
			alertMessage(context,
					"",
					context.getResources().getString(R.string.msg_camera_permission_err));
		}
		
		return isCanUse;
	}
	
	/**
	 * Checks only that the GPS provider is enabled in system settings. Any exception, including
	 * SecurityException, also gives false.
	 */
	public static boolean isGpsAvailable(Context context, boolean showMessage)
	{
		boolean isAvailable = true;
		String errMsg = "無法使用GPS功能，請開啟定位權限方可繼續使用系統\n請於[設定]內授權開啟定位服務";
		
		try
		{
			LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
			{
				isAvailable = false;
			}
		}
		catch (SecurityException e)
		{
			e.printStackTrace();
			isAvailable = false;
		} catch (Exception e)
		{
			e.printStackTrace();
			isAvailable = false;
		}
		
		if (!isAvailable && showMessage)
		{
			alertMessage(context,
					"定位權限檢核",
					errMsg);
		}
		return isAvailable;
	}

	/**
	 * Returns true when either string is empty, and otherwise whether num1 is greater than num2 as
	 * ints. For example, ("", "5") gives true, ("10", "9") true, ("9", "9") false and ("x", "1")
	 * false. Null or non-numeric input throws inside the try and leaves false.
	 */
	public static boolean isGreater(String num1, String num2)
	{
		boolean isGreater = false;
		try
		{
			if (num1.isEmpty() || num2.isEmpty())
			{
				isGreater = true;
			}
			else if (!num1.isEmpty() && !num2.isEmpty() && Integer.parseInt(num1) > Integer.parseInt(num2))
			{
				isGreater = true;
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return isGreater;
	}

	/**
	 * Sorts in place by name in descending order, because o2 is compared with o1, so "b.jpg" comes
	 * before "a.jpg". A null array is ignored.
	 */
	public static void sortByName(File[] fileLists)
	{
		if (fileLists != null)
		{
			Arrays.sort(fileLists, new Comparator()
			{
				public int compare(Object o1, Object o2)
				{
					return ((File) o2).getName().compareTo(((File) o1).getName());
				}
			});
		}
	}

	/**
	 * Copies the swipe settings from the SettingsManager singleton onto the list. The left offset
	 * is fixed at four fifths of the screen width, so 1080 px gives 864.
	 */
	public static void swipeListViewReload(SwipeListView listView, Activity act)
	{
		int deviceWidth = getDeviceWidth(act);

		SettingsManager settings = SettingsManager.getInstance();
		listView.setSwipeMode(settings.getSwipeMode());
		listView.setSwipeActionLeft(settings.getSwipeActionLeft());
		listView.setSwipeActionRight(settings.getSwipeActionRight());
		listView.setOffsetLeft(deviceWidth * 4 / 5);
		listView.setAnimationTime(settings.getSwipeAnimationTime());
		listView.setSwipeOpenOnLongPress(settings.isSwipeOpenOnLongPress());
	}

	public static int getDeviceWidth(Activity act)
	{
		DisplayMetrics displaymetrics = act.getResources().getDisplayMetrics();

		int width = displaymetrics.widthPixels;

		return width;
	}

	/**
	 * Splits on & and then on =. Pairs with no value, such as "a" or "a=", are dropped because
	 * split removes trailing empty strings. Only the first two pieces are used, so "a=b=c" maps a
	 * to b. A later duplicate key overwrites an earlier one, and values are not URL-decoded.
	 */
	public static Map<String, String> getQueryMap(String query)
	{
		String[] params = query.split("&");

		Map<String, String> map = new HashMap<String, String>();

		for (String param : params)
		{
			String[] parms2 = param.split("=");

			if (parms2 != null && parms2.length > 1)
			{
				String name = param.split("=")[0];
				String value = param.split("=")[1];
				map.put(name, value);
			}
		}

		return map;
	}

	/**
	 * Returns the named query parameter of a full URL. It returns "" when the URL is malformed
	 * (which is only logged), has no query, or lacks the parameter.
	 */
	public static String url2ParmValue(String data, String parm)
	{
		URL url = null;

		try
		{
			url = new URL(data);
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}

		String tNum = "";

		if (url != null && url.getQuery() != null)
		{
			Map<String, String> qm = getQueryMap(url.getQuery());

			if (qm != null)
			{
				tNum = qm.get(parm);
				tNum = (tNum != null) ? tNum : "";
			}
		}
		return tNum;
	}
	
	/**
	 * Deletes children depth-first so that each directory is empty before its own delete. The
	 * result reflects only the top-level delete, which fails if a child remained. A missing path
	 * returns false. An existing path must be a directory, because the array from listFiles is
	 * iterated directly.
	 */
	public static boolean deleteDirectory(File path)
	{
		boolean isDelete = false;
		if (path.exists())
		{
			File[] files = path.listFiles();
			for (int i = 0; i < files.length; i++)
			{
				if (files[i].isDirectory())
				{
					deleteDirectory(files[i]);
				}
				else
				{
					files[i].delete();
				}
			}

			isDelete = path.delete();
		}

		return isDelete;
	}
	
	/**
	 * context must be an Activity, because the display size is read through that cast. The view is
	 * laid out at the full display width and height and drawn into an ARGB_8888 bitmap of its
	 * measured size.
	 */
	public static Bitmap createBitmapFromView(Context context, View view)
	{

		DisplayMetrics displayMetrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
		view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
		view.buildDrawingCache();

		Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(bitmap);
		view.draw(canvas);

		return bitmap;

	}

	/**
	 * On API 23 and later, collects the missing permissions for the requested codes and, if any
	 * are missing, shows a dialog whose positive button requests them with request code 1. Storage
	 * checks READ but requests both READ and WRITE, and location requests FINE and COARSE. The
	 * dialog does not block, so this call returns false at once and the grant result arrives later
	 * at the Activity.
	 */
	public static boolean hasPermission(Activity act, String checkType)
	{

		int errCount = 0;
		String checkItemName = "";
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
		{
			int permissionLocation = ActivityCompat.checkSelfPermission(act, Manifest.permission.ACCESS_FINE_LOCATION);
			int permissionCamera = ActivityCompat.checkSelfPermission(act, Manifest.permission.CAMERA);
			int permissionStorage = ActivityCompat.checkSelfPermission(act,
					Manifest.permission.READ_EXTERNAL_STORAGE);

			final ArrayList<String> list = new ArrayList<String>();
			if (permissionLocation != PackageManager.PERMISSION_GRANTED && checkType.contains(PERMISSION_LOCATION))
			{
				list.add(Manifest.permission.ACCESS_FINE_LOCATION);
				list.add(Manifest.permission.ACCESS_COARSE_LOCATION);
				checkItemName = "定位";
				errCount++;
			}
			if (permissionCamera != PackageManager.PERMISSION_GRANTED && checkType.contains(PERMISSION_CAMERA))
			{
				list.add(Manifest.permission.CAMERA);
				// Names are joined with 、, so checking "012" with all three denied shows 定位、相機、儲存.
				checkItemName += (checkItemName.isEmpty() ? "" : "、") + "相機";
				errCount++;
			}
			if (permissionStorage != PackageManager.PERMISSION_GRANTED && checkType.contains(PERMISSION_STORAGE))
			{
				list.add(Manifest.permission.READ_EXTERNAL_STORAGE);
				list.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
				checkItemName += (checkItemName.isEmpty() ? "" : "、") + "儲存";
				errCount++;
			}

			if (errCount > 0)
			{
				new AlertDialog.Builder(act).setTitle("權限檢核").setMessage("請開啟" + checkItemName + "權限方可繼續使用系統")
						.setPositiveButton("好", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								ActivityCompat.requestPermissions(act, list.toArray(new String[list.size()]), 1);
							}
						}).setNegativeButton("現在不要", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						return;
					}
				}).show();
			}
		}

		// On every API level, the location code also requires the GPS provider to be enabled and
		// shows its own alert when it is not. So "0" with permission granted but GPS off returns
		// false.
		if (checkType.contains(PERMISSION_LOCATION))
		{
			if (!isGpsAvailable(act, true))
			{
				errCount++;
			}
		}
		return errCount == 0 ? true : false;
	}

	/**
	 * The copy is a new HashMap, so adding or removing keys in it leaves the source unchanged, but
	 * both maps hold the same value objects.
	 */
	public static HashMap<String,Object> getDeepCopy(HashMap<String,Object> map)
	{
		HashMap<String,Object> tmp = new HashMap<String,Object>();
		for(Map.Entry<String,Object> entry : map.entrySet())
			tmp.put(entry.getKey(),entry.getValue());

		return tmp;
	}

	/**
	 * Each element goes through the map overload, so the list and its maps are new while the
	 * values are shared.
	 */
	public static ArrayList<HashMap<String,Object>> getDeepCopy(ArrayList<HashMap<String,Object>> list)
	{
		ArrayList<HashMap<String,Object>> tmp = new ArrayList<HashMap<String,Object>>();

		int size = list.size();
		for(int i = 0; i < size ; i ++)
			tmp.add(getDeepCopy(list.get(i)));

		return tmp;
	}

	/**
	 * Deletes only the immediate entries. Non-empty subdirectories stay, because File.delete fails
	 * on them, and the directory itself is kept. The argument must be an existing directory for
	 * listFiles to return an array.
	 */
	public static void deleteFiles(File imgLocalPathFile)
	{
		File[] entries = imgLocalPathFile.listFiles();
		for(File entry: entries)
		{
			entry.delete();
		}
	}

	/**
	 * Free bytes on the data partition are divided by 1024 twice and truncated to whole megabytes,
	 * so 1610612736 bytes gives 1536.
	 */
	public static long getSystemAvailSize()
	{
		File root  = Environment.getDataDirectory();
		StatFs sf = new StatFs(root.getAbsolutePath());

		// 可用空間 (MB)
		long size = (sf.getAvailableBytes()) / 1024 / 1024;

		return size;
	}

	/**
	 * Sorts in place in descending string order of scanTime, because map2 is compared with map1.
	 * Every map must hold a String under scanTime, or the cast or compareTo throws.
	 */
	public static void sortArrayList(ArrayList<HashMap<String, Object>> allData)
	{
		Collections.sort(allData, new Comparator<HashMap<String, Object>>(){
			public int compare(HashMap<String, Object> map1, HashMap<String, Object> map2)
			{
				return ((String)map2.get("scanTime")).compareTo((String)map1.get("scanTime"));
			} });
	}

	/**
	 * Codes 0 to 11 map to their marker drawables, and any other value returns null.
	 */
	public static Drawable getMarkDirectionDrawable(Context context, int directionType){
		Drawable da = null;
		if(directionType == 0)
			da = context.getResources().getDrawable(R.drawable.mark_direction0);
		else if(directionType == 1)
			da = context.getResources().getDrawable(R.drawable.mark_direction1);
		else if(directionType == 2)
			da = context.getResources().getDrawable(R.drawable.mark_direction2);
		else if(directionType == 3)
			da = context.getResources().getDrawable(R.drawable.mark_direction3);
		else if(directionType == 4)
			da = context.getResources().getDrawable(R.drawable.mark_direction4);
		else if(directionType == 5)
			da = context.getResources().getDrawable(R.drawable.mark_direction5);
		else if(directionType == 6)
			da = context.getResources().getDrawable(R.drawable.mark_direction6);
		else if(directionType == 7)
			da = context.getResources().getDrawable(R.drawable.mark_direction7);
		else if(directionType == 8)
			da = context.getResources().getDrawable(R.drawable.mark_direction8);
		else if(directionType == 9)
			da = context.getResources().getDrawable(R.drawable.mark_direction9);
		else if(directionType == 10)
			da = context.getResources().getDrawable(R.drawable.mark_direction10);
		else if (directionType == 11)
			da = context.getResources().getDrawable(R.drawable.mark_direction11);

		return da;
	}

	/**
	 * Uses the same codes 0 to 11 as getMarkDirectionDrawable but picks the "now" drawables. Any
	 * other code returns null.
	 */
	public static Drawable getNowDirectionDrawable(Context context, int directionType){
		Drawable da = null;
		if(directionType == 0)
			da = context.getResources().getDrawable(R.drawable.mark_direction_now0);
		else if(directionType == 1)
			da = context.getResources().getDrawable(R.drawable.mark_direction_now1);
		else if(directionType == 2)
			da = context.getResources().getDrawable(R.drawable.mark_direction_now2);
		else if(directionType == 3)
			da = context.getResources().getDrawable(R.drawable.mark_direction_now3);
		else if(directionType == 4)
			da = context.getResources().getDrawable(R.drawable.mark_direction_now4);
		else if(directionType == 5)
			da = context.getResources().getDrawable(R.drawable.mark_direction_now5);
		else if(directionType == 6)
			da = context.getResources().getDrawable(R.drawable.mark_direction_now6);
		else if(directionType == 7)
			da = context.getResources().getDrawable(R.drawable.mark_direction_now7);
		else if(directionType == 8)
			da = context.getResources().getDrawable(R.drawable.mark_direction_now8);
		else if(directionType == 9)
			da = context.getResources().getDrawable(R.drawable.mark_direction_now9);
		else if(directionType == 10)
			da = context.getResources().getDrawable(R.drawable.mark_direction_now10);
		else if(directionType == 11)
			da = context.getResources().getDrawable(R.drawable.mark_direction_now11);

		return da;
	}

	/**
	 * Offsets are half the given width or height, with signs chosen by code. Codes 0 and 6 move
	 * only along y, codes 3 and 9 only along x, and the others share corners in pairs. For
	 * example, 1 and 2 both give (w/2, -h/2), and width 40, height 30 with code 4 gives (20, 15).
	 * Unknown codes give (0, 0).
	 */
	public static HashMap<String, Integer> getDirectionOffset(int width, int height, int directionType)
	{
		HashMap<String, Integer> offset = new HashMap<String, Integer>();
		int x = 0;
		int y = 0;
		if (directionType == 0)
		{
			x = 0;
			y = -(height / 2);
		}
		else if (directionType == 1)
		{
			x = width / 2;
			y = -(height / 2);
		}
		else if (directionType == 2)
		{
			x = width / 2;
			y = -(height / 2);
		}
		else if (directionType == 3)
		{
			x = width / 2;
			y = 0;
		}
		else if (directionType == 4)
		{
			x = width / 2;
			y = height / 2;
		}
		else if (directionType == 5)
		{
			x = width / 2;
			y = height / 2;
		}
		else if (directionType == 6)
		{
			x = 0;
			y = height / 2;
		}
		else if (directionType == 7)
		{
			x = -(width / 2);
			y = height / 2;
		}
		else if (directionType == 8)
		{
			x = -(width / 2);
			y = height / 2;
		}
		else if (directionType == 9)
		{
			x = -(width / 2);
			y = 0;
		}
		else if (directionType == 10)
		{
			x = -(width / 2);
			y = -(height / 2);
		}
		else if (directionType == 11)
		{
			x = -(width / 2);
			y = -(height / 2);
		}
		offset.put("x", x);
		offset.put("y", y);
		return offset;
	}

	/**
	 * The direction code comes from GlobalVar. Codes 0, 3, 6 and 9 move the point by 10 along one
	 * axis, and the others combine 10 and 17.3. The sum is truncated by the int cast: ("100.5",
	 * "50") with code 1 gives x 110 and y 32, since 50 - 17.3 is 32.7. Unknown codes add nothing.
	 * ptX and ptY must parse as floats.
	 */
	public static HashMap<String, String> getDirectionXY(String ptX, String ptY)
	{
		HashMap<String, String> dxy = new HashMap<String, String>();

		int directionType = GlobalVar.getInstance().getDirectionType();
		float x = 0;
		float y = 0;

		if(directionType == 0)
		{
			x = 0;
			y = -10;
		}
		else if(directionType == 1)
		{
			x = 10;
			y = -17.3F;
		}
		else if(directionType == 2)
		{
			x = 17.3F;
			y = -10;
		}
		else if(directionType == 3)
		{
			x = 10;
			y = 0;
		}
		else if(directionType == 4)
		{
			x = 17.3F;
			y = 10;
		}
		else if(directionType == 5)
		{
			x = 10;
			y = 17.3F;
		}
		else if(directionType == 6)
		{
			x = 0;
			y = 10;
		}
		else if(directionType == 7)
		{
			x = -10;
			y = 17.3F;
		}
		else if(directionType == 8)
		{
			x = -17.3F;
			y = 10;
		}
		else if(directionType == 9)
		{
			x = -10;
			y = 0;
		}
		else if(directionType == 10)
		{
			x = -17.3F;
			y = -10;
		}
		else if(directionType == 11)
		{
			x = -10;
			y = -17.3F;
		}

		dxy.put("x", String.valueOf((int)(Float.parseFloat(ptX) + x)));
		dxy.put("y", String.valueOf((int)(Float.parseFloat(ptY) + y)));

		return  dxy;
	}

	/**
	 * 標記完成：GlobalVar 的 Pin 點、方向點與方向類型寫入照片資料
	 */
	public static void putMark(HashMap<String, Object> pic)
	{
		pic.put("photoXpt", GlobalVar.getInstance().getPinX());
		pic.put("photoYpt", GlobalVar.getInstance().getPinY());
		// The second point is derived from the same pin through getDirectionXY. Pin or direction
		// changes made after this call are not reflected in pic.
		HashMap<String, String> dxy = getDirectionXY(GlobalVar.getInstance().getPinX(), GlobalVar.getInstance().getPinY());
		pic.put("photoXpt2", dxy.get("x"));
		pic.put("photoYpt2", dxy.get("y"));
		pic.put("photoDType", GlobalVar.getInstance().getDirectionType());
	}

	/**
	 * 開啟相機拍照，照片存到 tmpFile (Android 7 以上經由 FileProvider)
	 */
	public static void takePicture(Activity act, File tmpFile, int requestCode)
	{
		Uri outputFileUri;
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		// From API 24 a file Uri cannot be passed in an Intent, so FileProvider supplies a content
		// Uri. Its authority, the package name plus the fixed suffix, must match a declared
		// provider, or getUriForFile throws.
		if (Build.VERSION.SDK_INT >= 24){
			outputFileUri = FileProvider.getUriForFile(act,
					act.getApplicationContext().getPackageName() + ".com.sellavel.cpamibe.provider", tmpFile);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		} else {
			outputFileUri = Uri.fromFile(tmpFile);
		}

		intent.putExtra(MediaStore.EXTRA_SCREEN_ORIENTATION, false);
		// With EXTRA_OUTPUT set, the camera app writes the full image to this Uri. The Activity's
		// result only signals completion, and stampPhoto then reads the image from tmpFile.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
		// 需回傳標示
		act.startActivityForResult(Intent.createChooser(intent, "Select Picture"), requestCode);
	}

	/**
	 * 拍照完成後縮圖、轉正、蓋字並寫回 tmpFile，回傳照片的 JPEG 資料
	 */
	public static byte[] stampPhoto(File tmpFile, String text) throws IOException
	{
		// Decodes with a sample size that brings the sides near 1000, so 4000x3000 uses a sample
		// size of 4 and gives 1000x750. The image is then rotated by the file's EXIF tag, and the
		// text is stamped on the rotated image. An undecodable or empty file, for example after a
		// cancelled capture, returns null.
		Bitmap photoBmp = decodeSampledBitmapFromFile(tmpFile.toString(), 1000, 1000);
		if (photoBmp == null) return null;
		photoBmp = ImageFormat.applyOrientation(photoBmp, ImageFormat.resolveBitmapOrientation(tmpFile));

		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		photoBmp = ImageFormat.setTextToBmp(photoBmp, text);
		// The stamped image is written back over the temporary file at quality 100.
		// The same bytes are returned to the caller.
		photoBmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
		// FileOutputStream truncates tmpFile, so the camera's original bytes are replaced by the
		// stamped JPEG.
		OutputStream outStream = new FileOutputStream(tmpFile.getPath());
		outStream.write(bos.toByteArray());
		outStream.flush();
		outStream.close();
		return bos.toByteArray();
	}

}

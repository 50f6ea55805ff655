/*
 * Keeps app-wide state: a lazily created singleton holding session values such as the FCM token,
 * checker ids, coordinates, pin position and error text, and a static list of record maps that
 * callers read and edit in place. Each record is saved as its own file named DATA_ plus scanTime,
 * an underscore and decid in a private directory; readRecords loads them all, while updateRecords
 * and writeFiles write or delete one. Photos sit in separate files whose names the record stores,
 * so deleteData removes them before the record. The static list is not part of the instance's
 * serialized state.
 */
package com.sellavel.cpamibe.pubVar;

import android.app.Activity;

import ezek.io.LocalData;
import ezek.tool.ShareTool;
import ezek.tool.TimeFormat;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class GlobalVar implements Serializable{
	public static final boolean IS_FORM = false;

	private static boolean debug = true;

	/**
	 * Directory name passed to Context.getDir for record files; changing it after files were
	 * written makes readRecords and writeFiles look in another directory.
	 */
	private static String recordsDirPath = "records_dir";

	private static GlobalVar instance;
	/**
	 * Live list handed out by getRecords; readRecords(act) swaps in a new list, so references
	 * taken before then stop seeing later changes.
	 */
	private static ArrayList<Map> Records = new ArrayList<Map>();

	private String fcmToken;
	
	/**
	 * Pattern values for writeFiles: UPD writes the record file, and any other value, DEL
	 * included, deletes it.
	 */
	public static final String UPD_FILE_STS = "UPD";
	public static final String DEL_FILE_STS = "DEL";
	
	public String getFcmToken() {
		return fcmToken;
	}

	public void setFcmToken(String fcmToken) {
		this.fcmToken = fcmToken;
	}




	public String getChkerID() {
		return chkerID;
	}

	public void setChkerID(String chkerID) {
		this.chkerID = chkerID;
	}

	public String getChkerChkNO() {
		return chkerChkNO;
	}

	public void setChkerChkNO(String chkerChkNO) {
		this.chkerChkNO = chkerChkNO;
	}

	private String chkerID = "";
	private String chkerChkNO = "";

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	private String version = "91026";
	private String disVersion = "91026";

	private ArrayList<HashMap<String, Object>> gPicList = null;//公用的圖片資料

	private boolean modify = false;//是否為修改圖片狀態

	private String nowLat = "";//目前座標
	private String nowLng = "";//目前座標

	private String selLat = "";//設定點座標
	private String selLng = "";//設定點座標

	private String pinX = "";//選取圖釘的X座標
	private String pinY = "";//選取圖釘的Y座標

	private int directionType = 0;//選取允許導航類型
	private String errTtile="";
	private String errMsg ="";

	public String getErrTtile() {
		return errTtile;
	}

	public void setErrTtile(String errTtile) {
		this.errTtile = errTtile;
	}

	public String getErrMsg() {
		return errMsg;
	}

	public void setErrMsg(String errMsg) {
		this.errMsg = errMsg;
	}

	/**
	 * Returns the first matching position or -1. A record is skipped when its status occurs
	 * anywhere in exStatus as a substring, so exStatus "09" skips both "0" and "9"; every record
	 * needs non-null decid and status.
	 */
	public int findRecordByDecid(String decid,String exStatus){//根據decid在Records裡尋找，忽略保持狀態
		String did,status;
		int index=-1;
		for(int i=0;i<Records.size();i++){
			did=Records.get(i).get("decid").toString();
			status=Records.get(i).get("status").toString();
			if(exStatus.contains(status)) continue;
			if(did.equals(decid)){
				index=i;
				break;
			}
		}
		return index;//回傳的index為真實index
	}

	public String getDisVersion() {
		return disVersion;
	}

	public void setDisVersion(String disVersion) {
		this.disVersion = disVersion;
	}

	public boolean isModify() {
		return modify;
	}

	public void setModify(boolean modify) {
		this.modify = modify;
	}

	public ArrayList<HashMap<String, Object>> getgPicList() {
		return gPicList;
	}

	public void setgPicList(ArrayList<HashMap<String, Object>> gPicList) {
		this.gPicList = gPicList;
	}

	public String getNowLat() {
		return nowLat;
	}

	public void setNowLat(String nowLat) {
		this.nowLat = nowLat;
	}

	public String getNowLng() {
		return nowLng;
	}

	public void setNowLng(String nowLng) {
		this.nowLng = nowLng;
	}

	public String getSelLat() {
		return selLat;
	}

	public void setSelLat(String selLat) {
		this.selLat = selLat;
	}

	public String getSelLng() {
		return selLng;
	}

	public void setSelLng(String selLng) {
		this.selLng = selLng;
	}

	public String getPinX() {
		return pinX;
	}

	public void setPinX(String pinX) {
		this.pinX = pinX;
	}

	public String getPinY() {
		return pinY;
	}

	public void setPinY(String pinY) {
		this.pinY = pinY;
	}

	public int getDirectionType() {
		return directionType;
	}

	public void setDirectionType(int directionType) {
		this.directionType = directionType;
	}

	/**
	 * Sums the picList sizes over the record's planImg entries, and a plan without picList adds 0,
	 * so plans with 3, null and 2 pictures give 5; planImg must be present.
	 */
	public static int getPicConut(int index) {//抓一筆資料的圖片總數用
		int count = 0;
		ArrayList planImg = (ArrayList) Records.get(index).get("planImg");
		int p = planImg.size();
		for(int i=0;i<p;i++){// ArrayList<HashMap<String, Object>> planImg 尋訪平面圖
			ArrayList picList = (ArrayList) ((HashMap) planImg.get(i)).get("picList");
			if(picList!=null) count += picList.size();
		}
		return count;
	}

	public static String getRecordsDirPath() {
		return recordsDirPath;
	}

	public static void setRecordsDirPath(String recordsDirPath) {
		GlobalVar.recordsDirPath = recordsDirPath;
	}

	public static ArrayList<Map> getRecords() {
		return Records;
	}

	/**
	 * Appends in memory only; nothing reaches storage until a write method runs.
	 */
	public static void putRecord(Map bean) {//將Map資料放入ArrayList<Map>
		Records.add(bean);
	}

	public static void writeRecords(Activity act) {
		// Saves the whole list as one LocalData entry named Records; failures are only printed.
		try{//將Records資料寫入本機
			LocalData.writeData(act,"Records", Records);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void readRecords(Activity act) {//將本機的所有資料抓入Records
		try{

			File rd = act.getDir(recordsDirPath, act.MODE_PRIVATE);//取得寫入資料夾路徑
			File[] fileLists = rd.listFiles();//檔案列表
			int filesNum;
			// listFiles returns null when the directory can't be listed, and the count then falls
			// to 0.
			if(fileLists==null) filesNum=0;
			else filesNum=fileLists.length;

			// Sorting by name gives the list a stable order across loads.
			ShareTool.sortByName(fileLists);
			Records = new ArrayList<Map>();
			for(int i=0;i<filesNum;i++){
				// readSingleFile returns null on a failed read, and that null is still added at
				// this position.
				Map map = readSingleFile(fileLists[i].getAbsolutePath());
				Records.add(map);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The file name is rebuilt from the in-memory scanTime and decid, and the result goes back at
	 * the same index so no other position shifts.
	 */
	public static void readRecords(Activity act,int index) {//將本機的單一筆資料抓入Records
		try{
			File rd = act.getDir(recordsDirPath, act.MODE_PRIVATE);//取得寫入資料夾路徑
			String key = "DATA_"+Records.get(index).get("scanTime").toString()+"_"+
					Records.get(index).get("decid").toString();
			Map map = readSingleFile(rd.getAbsolutePath()+"/"+key);
			// Removal comes only after the read, so an exception thrown before it leaves the old
			// entry in place.
			Records.remove(index);
			Records.add(index,map);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void writeFiles(Activity act,String key,Map bean,String pattern){//key="DATA_"+日期+"_"+decid ,Map只需新增或修改時才需傳入
		File rd = act.getDir(recordsDirPath, act.MODE_PRIVATE);//取得寫入資料夾路徑
		// For a delete pattern the bean is unused, so null may be passed.
		if(pattern.equals(UPD_FILE_STS))writeSingleFile(rd.getAbsolutePath()+"/"+key,bean);
		else deletSingleFile(rd.getAbsolutePath()+"/"+key);
	}

	public static void updateRecords(Activity act,Map bean){//將單一Map寫入
		// Builds the same name as readRecords(act,index) and deleteData; after a change to
		// scanTime or decid, the write goes to a new file and the old one stays.
		writeFiles(act,"DATA_"+bean.get("scanTime").toString()+"_"+bean.get("decid").toString(),bean,UPD_FILE_STS);//根據完整物件寫入
	}

	public static void writeSingleFile(String path,Map bean){//將單一Map寫入
		try{
			LocalData.writeData(path, bean);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void deletSingleFile(String path){//根據路徑刪除檔案
		try{
			File f = new File(path);
			f.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static Map readSingleFile(String path){//將單一Map讀出
		Map bean=null;
		try{
			// Null comes back when LocalData throws or the stored object is not a Map.
			bean = (Map) LocalData.readData(path);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bean;
	}

	// 回傳實例本身
	public static GlobalVar getInstance() {
    	// Created on the first call and kept until setInstance replaces it.
    	if (instance == null) instance = new GlobalVar();
    	return instance;
	}

	// 回傳實例本身
	public static GlobalVar getRealInstance() {
		// Unlike getInstance, this never creates one, so it returns null until getInstance or
		// setInstance has run.
		return instance;
	}

	/**
	 * Replaces the shared instance, for example with one restored through Java serialization;
	 * passing null makes the next getInstance create a fresh one.
	 */
	public static void setInstance(GlobalVar instance) {
		GlobalVar.instance = instance;
	}

	public static void writePhoto(Activity act,String index,Map map){
		try{
			// Stored by name through the Activity rather than under recordsDirPath; deletePhoto
			// removes it by the same name.
			LocalData.writeData(act,index, map);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void deletePhoto(Activity act,String index){
		try{
			// Context.deleteFile removes a file from the app's private files directory and returns
			// false when nothing was deleted, so a missing photo raises no error.
			act.deleteFile(index);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static Map readPhoto(Activity act,String index){
		Map map=null;
		try{
			map = (Map) LocalData.readData(act, index);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return map;
	}

	public static void writePhoto(Activity act,String index,byte[] bytes){
		try{
			LocalData.writeData(act,index, bytes);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static byte[] readPhotoS(Activity act,String index){
		byte[] bytes=null;
		try{
			// A failed read, or stored data that is not a byte array, yields null.
			bytes = (byte[]) LocalData.readData(act, index);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bytes;
	}

	public static void deleteData(Activity act,int index){
		// The record must hold decid, scanTime, filePath and planImg; the file key is built before
		// the record leaves the list below.
		HashMap bean = (HashMap) Records.get(index);
		String decid = bean.get("decid").toString();
		String key = "DATA_"+bean.get("scanTime").toString()+"_"+decid;
		ShareTool.deleteDirectory(new File(bean.get("filePath").toString()));
		//删除bean中的photo資料
		if(bean.get("photo_1_1")!=null) deletePhoto(act,bean.get("photo_1_1").toString());
		ArrayList planImg = (ArrayList) bean.get("planImg");
		int p = planImg.size();
		for(int i=0;i<p;i++){// ArrayList<HashMap<String, Object>> planImg 尋訪平面圖
			ArrayList picList = (ArrayList) ((HashMap) planImg.get(i)).get("picList");
			if(picList!=null){
				int k = picList.size();
				for(int j=0;j<k;j++){
					Set key2 = ((HashMap) picList.get(j)).keySet();
					for(Object okey:key2){
						// Only the exact key imgByte is deleted here.
						if(okey.toString().equals("imgByte")) deletePhoto(act,((HashMap) picList.get(j)).get(okey).toString());
					}
				}
			}
		}
		// Positions after index shift down by one, and the record file is removed only after that.
		Records.remove(index);
		writeFiles(act,key,null,DEL_FILE_STS);
	}

	/**
	 * A photo of the case changed: status moves from 0 to 1 on the first one, which also stamps
	 * startTime. Status 9 (sent) moves back to 2. Any other status is left as it is.
	 */
	public static void updateStatusByPhoto(Map bean) {
		// Status is compared as a String, so only the strings "0" and "9" match.
		if (bean.get("status").equals("0")) {
			bean.put("status", "1");
			bean.put("startTime", TimeFormat.getTime());
		} else if (bean.get("status").equals("9")) {
			bean.put("status", "2");
		}
	}

	public static void transferPhotoIndex(Activity act){//將舊資料寫入圖片檔
		for(int i=0;i<Records.size();i++){
			// Records without a photoIndex are converted and their record file rewritten, so the
			// change persists.
			if(Records.get(i).get("photoIndex")==null||Records.get(i).get("photoIndex").toString().isEmpty()){//發現舊資料
				transferSinglePhotoIndex(act,i);
				updateRecords(act,Records.get(i));
			}
		}
	}

	public static void transferSinglePhotoIndex(Activity act,int index){//將舊資料寫入圖片檔
		// The name joins decid with TimeFormat.getTimeWest, so a later run gives a different name.
		String photoIndex = "PHOTO_"+Records.get(index).get("decid").toString()+"_"+TimeFormat.getTimeWest();
		Records.get(index).put("photoIndex", photoIndex);
		// This write comes while photo_1_1 and the imgByte entries are still set, before they are
		// nulled below.
		writePhoto(act,photoIndex, Records.get(index));
		ArrayList planImg;
		ArrayList picList;
		planImg = (ArrayList) Records.get(index).get("planImg");
		Records.get(index).put("photo_1_1", null);
		int p = planImg.size();
		for(int i=0;i<p;i++){// ArrayList<HashMap<String, Object>> planImg 尋訪平面圖
			picList = (ArrayList) ((HashMap) planImg.get(i)).get("picList");
			if(picList!=null){
				int k = picList.size();
				for(int j=0;j<k;j++){
					Set key = ((HashMap) picList.get(j)).keySet();
					for(Object okey:key){
						// Putting a value on an existing key is not a structural change to a
						// HashMap, so this keySet loop does not throw
						// ConcurrentModificationException; every key starting with imgByte is
						// cleared.
						if(okey.toString().startsWith("imgByte")) ((HashMap) picList.get(j)).put(okey.toString(), null);
					}
				}
			}
		}
	}
}

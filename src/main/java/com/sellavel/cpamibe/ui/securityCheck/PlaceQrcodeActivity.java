/*
 * Has no layout of its own: onCreate hands the scan to a barcode scanner app through the SCAN
 * intent, and onActivityResult takes the scanned text as the download URL. Codes without a "decid"
 * parameter, or whose case is already stored, end with an error; otherwise ThreadWork runs run()
 * in the background. run() fetches the JSON, downloads each plan image into filesDir/cases/<decid>
 * and builds a new record; afterRun, on the main thread, either stores that record or reports an
 * error. bean stays null after any failure, and afterRun tells success from failure by that alone.
 */
package com.sellavel.cpamibe.ui.securityCheck;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

import com.sellavel.cpamibe.R;
import com.sellavel.cpamibe.pubVar.GlobalVar;
import com.sellavel.cpamibe.ui.common.CustomActivity;

import ezek.io.JsonTool;
import ezek.net.TransportFactory;
import ezek.tool.ShareTool;
import ezek.tool.ThreadAdapter;
import ezek.tool.ThreadWork;
import ezek.tool.TimeFormat;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Downloads one case by its QR code: the code is the server's URL of the case. Errors go to
 * GlobalVar's errTtile/errMsg, which PlaceActivity shows once on resume.
 */
public class PlaceQrcodeActivity extends CustomActivity implements ThreadAdapter {

    /**
     * Request code for the scanner app, matched in onActivityResult.
     */
    public static final int SCAN_QR = 6666;

    private ProgressDialog proDialog;
    /**
     * url is both the scanned text and the address run() fetches; errMsg holds the server's "msg"
     * when it is not "OK".
     */
    private String url = "", decid = "", errMsg = "";
    /**
     * Assigned only at the very end of a successful run().
     */
    private HashMap<String, Object> bean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 由條碼掃描 App 讀取 QR Code
        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
        try {
            startActivityForResult(intent, SCAN_QR);
        } catch (ActivityNotFoundException e) {
            setError("無法掃描", "請先安裝條碼掃描程式");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent dataIntent) {
        super.onActivityResult(requestCode, resultCode, dataIntent);
        // A cancelled scan, a missing result or another request code closes the screen without any
        // error.
        if (requestCode != SCAN_QR || resultCode != RESULT_OK || dataIntent == null) {
            finish();
            return;
        }
        url = dataIntent.getStringExtra("SCAN_RESULT");
        decid = ShareTool.url2ParmValue(url, "decid");
        if (decid.isEmpty()) {
            setError("QR Code錯誤", "此QR Code不是案件資料，請重新掃描");
        } else if (GlobalVar.getInstance().findRecordByDecid(decid, "") != -1) {
            setError("案件已存在", "案件(檢查登記碼：" + decid + ")已下載，請勿重複下載");
        } else {
            // The dialog is closed in afterRun.
            proDialog = ProgressDialog.show(this, "資料讀取中", "請稍候...");
            new ThreadWork(this).excute();
        }
    }

    private void setError(String title, String msg) {
        GlobalVar.getInstance().setErrTtile(title);
        GlobalVar.getInstance().setErrMsg(msg);
        // The screen closes right after the error is set, so PlaceActivity can show it on resume.
        finish();
    }

    @Override
    public void run() {
        try {
            JSONObject json = JsonTool.toJsonObject(TransportFactory.getInstance().transport(url));
            // No reply or non-JSON text returns with errMsg empty, and afterRun then shows the
            // generic no-response message.
            if (json == null) return;
            if (!json.optString("msg").equals("OK")) {
                errMsg = json.optString("msg");
                return;
            }
            // 案件資料夾：存放平面圖
            File dir = new File(getFilesDir(), "cases/" + decid);
            ArrayList<HashMap<String, Object>> planImg = new ArrayList<>();
            JSONArray plans = json.getJSONArray("planImg");
            for (int i = 0; i < plans.length(); i++) {
                JSONObject plan = plans.getJSONObject(i);
                // A failed plan download removes the whole case folder, including plans already
                // fetched in earlier passes.
                if (!TransportFactory.downLoadFile(plan.getString("url"), plan.getString("file_name"), dir.getPath())) {
                    ShareTool.deleteDirectory(dir);
                    return;
                }
                HashMap<String, Object> beanPlan = new HashMap<>();
                beanPlan.put("file_name", plan.getString("file_name"));
                beanPlan.put("filedesc", plan.getString("filedesc"));
                planImg.add(beanPlan);
            }
            HashMap<String, Object> record = new HashMap<>();
            // optString gives "" for any key the reply lacks.
            for (String key : new String[]{"decid", "decnam", "deccor", "deccorno", "decpeo", "decpeono", "chkdate_s", "chkdate_e"}) {
                record.put(key, json.optString(key));
            }
            record.put("scanTime", TimeFormat.getTime());
            record.put("startTime", "");
            record.put("status", "0");
            record.put("formSts", "0");
            record.put("formStsName", "");
            record.put("filePath", dir.getPath());
            // For decid "A12" this is "PHOTO_A12_" followed by TimeFormat.getTimeWest().
            record.put("photoIndex", "PHOTO_" + decid + "_" + TimeFormat.getTimeWest());
            record.put("checked", false);
            record.put("planImg", planImg);
            bean = record;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void afterRun() {
        ShareTool.closePro(proDialog);
        if (bean != null) {
            // The record is added first, then saved.
            GlobalVar.putRecord(bean);
            GlobalVar.updateRecords(this, bean);
            finish();
        } else {
            setError("案件下載失敗", errMsg.isEmpty() ? getString(R.string.msg_http_no_response) : errMsg);
        }
    }
}

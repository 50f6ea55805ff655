/*
 * Shows the records held in GlobalVar whose status is not "0" or "1", and lets the user check,
 * delete and upload them. On start it asks the server for each listed record's form state, writes
 * it into the shared records and builds the swipe list. Uploading walks the records in order
 * through recIndex: each checked record with status "2" and form state "0" is posted as form
 * fields, then its main photo and every plan photo are posted one per request, chaining through
 * run and afterRun until the record is marked "9". The field action selects which request run
 * makes and how afterRun reacts, while isCancel and isSending coordinate the progress dialog's
 * cancel button with a request in flight. Each list row stores an index into
 * GlobalVar.getRecords(), so the list is rebuilt after deletions and after each upload batch.
 */
package com.sellavel.cpamibe.ui.recordUpload;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.sellavel.cpamibe.R;
import com.sellavel.cpamibe.pubVar.GlobalVar;
import com.sellavel.cpamibe.ui.common.CustomActivity;
import com.sellavel.cpamibe.ui.securityCheck.PlaceFloorActivity;
import com.fortysevendeg.swipelistview.SwipeListView;

import ezek.fcm.EzekFirebaseMessagingService;
import ezek.io.JsonTool;
import ezek.net.HttpPostUtil;
import ezek.net.TransportFactory;
import ezek.tool.ShareTool;
import ezek.tool.ThreadAdapter;
import ezek.tool.ThreadWork;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class UploadPlaceActivity extends CustomActivity implements View.OnClickListener, ThreadAdapter {

    /**
     * Record keys left out of the form post built by getHttpPostUtil; every other key of a record
     * is sent as a text field.
     */
    private static final String[] COLUMN_NO_SEND = {"filePath", "decnam", "chkdate_s", "chkdate_e",
            "deccor", "deccorno", "decpeo", "decpeono", "status", "formSts", "formStsName", "photoIndex"};
    // layout
    private SwipeListView uploadPlaceListView;
    /**
     * The select-all text doubles as state: its label shows which way the next tap will flip the
     * checks.
     */
    private TextView uploadPlaceListViewEmptyView, uploadPlaceSelectAll;
    /**
     * Shared by the status request and the upload chain; setProDialog reuses it while it is
     * showing.
     */
    private ProgressDialog proDialog;
    // list
    private PlaceListAdapter placeListAdapter;
    // count var
    private int recIndex = 0, recLength = 0, sendOK = 0, sendFail = 0;
    // thread var
    private int action = NO_ACTION, planIndex = -1, planLength = 0, picIndex = 0, picLength = 0, picCount = 0;
    /**
     * decid is the record being uploaded, shown in retry prompts and sent with each photo;
     * multiDecid is the comma-joined decid list sent with the status request.
     */
    private String decid = "", resultString, multiDecid = "";
    // constant
    public static final int NO_ACTION = 0, GET_STATUS = 1, DATA_UPLOAD = 2, PHOTO_UPLOAD = 3;
    /**
     * deleteBatch compares its argument against these two values to pick which statuses to keep.
     */
    public static final int DELETE_ALL = 999, DELETE_INVALID = 888;
    public static final int POINT_NO = 0, POINT_STOP = 1, POINT_CONTINUE = 2;
    /**
     * onClick compares the current label to SELECT_ALL to decide which way to flip.
     */
    public static final String SELECT_ALL = "全選";
    public static final String SELECT_NONE = "全不選";
    // json object
    private JSONObject jsonObject;
    /**
     * Rows of the status reply, each with decid, casestate and desc, kept so onResume can apply
     * them again.
     */
    private ArrayList<HashMap<String, Object>> caseSts;
    /**
     * The record being uploaded; beanPlan and beanPic below are the current plan and photo within
     * it, set by initPicBean and sendPicCheck.
     */
    private HashMap<String, Object> bean;
    private HashMap<String, Object> beanPlan;
    private HashMap<String, Object> beanPic;

    /**
     * Photo total for the current record with the main photo included, used only in the progress
     * text.
     */
    private int allPicLength = 0;
    /**
     * Set by the progress dialog's cancel button; while true, run makes no request and afterRun
     * drops the reply, which halts the chain.
     */
    private boolean isCancel = false;
    /**
     * Checked records that a send will actually post, counted when Send is pressed; the
     * denominator of the case progress.
     */
    private int checkNum = 0;
    /**
     * True from the start of run until afterRun finishes, so the cancel dialog's "no" button does
     * not start a second request while one is in flight.
     */
    private boolean isSending = false;


    // --------------------------------------------------------------------------------------
    // ---system override method
    // --------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_place);
        // initial
        initUI();
        // Runs after initUI because it ends by starting the status request, whose reply fills the
        // list view.
        initInfo();
    }

    private void initUI() {
        uploadPlaceListView = (SwipeListView) findViewById(R.id.uploadPlaceListView);
        uploadPlaceListViewEmptyView = (TextView) findViewById(R.id.uploadPlaceListViewEmptyView);
        uploadPlaceSelectAll = (TextView) findViewById(R.id.uploadPlaceSelectAll);
        uploadPlaceSelectAll.setOnClickListener(this);


        // set layout
        uploadPlaceListView.setEmptyView(uploadPlaceListViewEmptyView);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void initInfo() {
        recLength = GlobalVar.getRecords().size();
        multiDecid = "";
        // Collects decids of listed records only, matching refreshList; e.g. records A (status
        // "2"), B (status "0") and C (status "9") give "A,C".
        for (int i = 0, p = GlobalVar.getRecords().size(); i < p; i++) {
            String mdecid = GlobalVar.getRecords().get(i).get("decid").toString();
            String status = GlobalVar.getRecords().get(i).get("status").toString();
            if (!"0,1".contains(status)) {// 略過狀態 0、1 的紀錄
                multiDecid += (multiDecid.isEmpty() ? "" : ",") + mdecid;
            }
        }
        // Clears every record's check, including records with status "0" or "1", so nothing starts
        // selected.
        setChecked(false, true);
        // Thread
        action = GET_STATUS;
        proDialog = ProgressDialog.show(this, "資料讀取中", "請稍候...");
        new ThreadWork(this).excute();
    }

    /**
     * With isInit every record gets value; otherwise records with status "0" or "1" keep their
     * flag, so select-all never touches records that are not listed.
     */
    private void setChecked(boolean value, boolean isInit) {
        for (int i = 0, p = GlobalVar.getRecords().size(); i < p; i++) {
            String status = GlobalVar.getRecords().get(i).get("status").toString();
            if (isInit) GlobalVar.getRecords().get(i).put("checked", value);
            else if (!"0,1".contains(status)) {
                GlobalVar.getRecords().get(i).put("checked", value);
            }
        }
    }

    // optionMenu click event
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
// Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_upload_place, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
// Handle action bar item clicks here.
        int id = item.getItemId();
        switch (id) {
            // The Up button behaves like Back, with a slide animation.
            case android.R.id.home:
                onBackPressed();
                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                break;
            case R.id.uploadPlaceDelete:
                // Delete acts on checked rows only; if any checked record still waits to be sent,
                // the user picks deleting all checked rows, skipping the waiting ones, or
                // stopping.
                if (getCheckedNum(false) == 0) {
                    ShareTool.alertMessage(this, getResources().getString(R.string.msg_title_validation), "請先勾選案件後再刪除");
                } else if (hasSendWait()) {
                    new AlertDialog.Builder(this)
                            .setTitle("刪除")
                            .setMessage("尚有未傳送案件，是否繼續刪除作業")
                            .setCancelable(false)
                            .setPositiveButton("全部刪除", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    deleteBatch(DELETE_ALL);
                                }
                            })
                            .setNeutralButton("略過待傳案件", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    deleteBatch(DELETE_INVALID);
                                }
                            })
                            .setNegativeButton("停止刪除", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                } else {
                    deleteBatch(DELETE_ALL);
                }
                break;

            case R.id.uploadPlaceSend:
                // Counted first so the progress text has its denominator; only checked records
                // with status "2" and form state "0" are counted.
                checkNum = getCheckedNum(true);
                // This guard counts every checked row, so a selection of only sent or closed
                // records still walks the list and ends with totals of zero.
                if (getCheckedNum(false) == 0) {
                    ShareTool.alertMessage(this, getResources().getString(R.string.msg_title_validation), "請先勾選案件後再傳送");
                } else if (!TransportFactory.getInstance().haveInternet(this)) {
                    ShareTool.alertMessage(this, "無法使用網路", "請開啟Wi-Fi或行動網路連線方可使用紀錄上傳功能");
                } else {
                    // Counters and the cancel flag are reset per batch; the walk starts at the
                    // first record and sendData decides per record whether to post it.
                    sendOK = 0;
                    sendFail = 0;
                    recIndex = 0;
                    recLength = GlobalVar.getRecords().size();// 刪除後筆數會變
                    isCancel = false;
                    sendData();
                }
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While the status request is pending caseSts is still empty; otherwise the last reply is
        // applied again and the list rebuilt, so changes made in PlaceFloorActivity show on
        // return.
        if (action != GET_STATUS) {// status request not pending
            putRecordStatus();
            refreshList();
        }
    }


    /**
     * A closed form state wins over upload status: formSts "1" gives the warning color whatever
     * the status; otherwise status "9" gives sent and anything else waiting, e.g. status "9" with
     * formSts "0" gives colorSendOK.
     */
    private int getStatusColor(String status, String formSts) {
        return formSts.equals("1") ? R.color.colorWarning : status.equals("9") ? R.color.colorSendOK : R.color.colorSendWait;
    }

    /**
     * Same precedence as getStatusColor, so a row's label and color always agree.
     */
    private String getStatusName(String status, String formSts) {
        return formSts.equals("1") ? "結案" : status.equals("9") ? "已傳" : "待傳";
    }

    private void refreshList() {
        // getView reads these keys and view ids by position rather than through SimpleAdapter
        // binding; the "recIndex" key holds the row's index into GlobalVar.getRecords(), used by
        // every row action.
        String[] from = new String[]{"uploadPlaceStatus", "uploadPlaceName", "uploadPlaceNumber", "uploadPlacePicCount", "uploadPlaceStatusColor", "recIndex", "formSts", "fomrStsName"};
        int[] to = new int[]{R.id.uploadPlaceStatus, R.id.uploadPlaceName, R.id.uploadPlaceNumber, R.id.uploadPlacePicCount, R.id.uploadPlaceDelete,
                R.id.uploadPlaceBlock, R.id.uploadPlaceCheckBox, R.id.uploadPlaceURL, R.id.uploadPlaceIndi, R.id.uploadPlaceFormSts};
        ArrayList<HashMap<String, Object>> listData = new ArrayList<HashMap<String, Object>>();
        if (GlobalVar.getRecords() != null) {
            for (int i = 0, p = GlobalVar.getRecords().size(); i < p; i++) {
                HashMap<String, Object> item = new HashMap<String, Object>();
                String status = GlobalVar.getRecords().get(i).get("status").toString();
                String mdecid = GlobalVar.getRecords().get(i).get("decid").toString();
                String formSts = GlobalVar.getRecords().get(i).get("formSts").toString();
                // Row position and record index can differ: with records [status "0", status "2"],
                // the single row has position 0 and recIndex 1.
                if (!"0,1".contains(status)) {// 略過狀態 0、1 的紀錄
                    item.put(from[0], getStatusName(status, formSts));
                    item.put(from[1], GlobalVar.getRecords().get(i).get("decnam").toString());
                    item.put(from[2], mdecid);
                    item.put(from[3], "已拍 " + GlobalVar.getPicConut(i) + " 張");
                    item.put(from[4], getStatusColor(status, formSts));
                    item.put(from[5], i);
                    item.put(from[6], formSts);
                    item.put(from[7], GlobalVar.getRecords().get(i).get("formStsName").toString());
                    listData.add(item);
                }
            }
        }
        // replace Adapter
        placeListAdapter = new PlaceListAdapter(this, listData, R.layout.list_upload_place, from, to);
        uploadPlaceListView.setAdapter(placeListAdapter);

        // swipeListView
        ShareTool.swipeListViewReload(uploadPlaceListView, this);

    }

    /**
     * Used by getHttpPostUtil to decide whether a record key becomes a form field.
     */
    private boolean isCloumnNeedSend(String key) {
        return !Arrays.asList(COLUMN_NO_SEND).contains(key);
    }

    // --------------------------------------------------------------------------------------
    // ---upload section
    // --------------------------------------------------------------------------------------
    private void sendDataCheck() {
        // recLength is taken when the send starts. Passing the last index ends the batch, shows the
        // totals and clears every check.
        if (recIndex + 1 == recLength) {
            ShareTool.closePro(proDialog);
            showSuccessMessage();
            // Clearing the checks also rebuilds the list, so rows show the new "9" status of
            // posted records.
            resetChecked();
        } else {
            // Otherwise moves to the next record; sendData and sendDataCheck call each other, with
            // each network step continuing from afterRun.
            recIndex++;
            sendData();
        }
    }

    /**
     * Clears all checks, resets the toggle label to match, and rebuilds the list after a batch, a
     * cancel or a delete.
     */
    private void resetChecked() {
        setChecked(false, true);
        uploadPlaceSelectAll.setText(SELECT_ALL);
        refreshList();
    }

    private void sendData() {
        // The record at recIndex is posted only when checked, status "2" and form state "0"; any
        // other record is passed over without counting as sent or failed.
        bean = (HashMap<String, Object>) GlobalVar.getRecords().get(recIndex);
        if (bean.get("status").toString().equals("2") && (Boolean) bean.get("checked") && bean.get("formSts").toString().equals("0")) {// 傳送待傳案件
            // One more than the plan photo count, for the main photo; e.g. 3 plan photos give 4.
            allPicLength = GlobalVar.getPicConut(recIndex) + 1;
            decid = bean.get("decid").toString();
            planLength = ((ArrayList<HashMap<String, Object>>) bean.get("planImg")).size();
            // -1 starts at the main photo; initPicBean then sets picLength to 1 for that stage.
            planIndex = -1;
            picIndex = 0;
            picCount = 0;
            isCancel = false;
            action = DATA_UPLOAD;
            setProDialog(getSendMsgText());
            new ThreadWork(this).excute();
        } else {
            sendDataCheck();
        }
    }

    /**
     * Updates the text if the dialog is showing; otherwise builds a fresh non-cancelable dialog
     * whose only button starts the cancel flow.
     */
    private void setProDialog(String msg) {
        if (proDialog != null && proDialog.isShowing()) {
            proDialog.setMessage(msg);
        } else {
            proDialog = new ProgressDialog(this);
            proDialog.setTitle("傳送進度");
            proDialog.setMessage(msg);
            proDialog.setCancelable(false);
            proDialog.setButton(DialogInterface.BUTTON_POSITIVE, "取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Set at once so a reply arriving while the confirmation is open is dropped by
                    // afterRun.
                    isCancel = true;
                    new AlertDialog.Builder(UploadPlaceActivity.this)
                            .setTitle("取消確認")
                            .setMessage("將停止所有待傳案件傳送至後端伺服器，確定要取消？")
                                .setCancelable(false)
                                .setPositiveButton("是", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Stops the batch: the pending step is never resumed and
                                        // the checks are cleared, while records already marked "9"
                                        // keep that state.
                                        isCancel = true;
                                        ShareTool.closePro(proDialog);
                                        resetChecked();
                                    }
                                })
                                .setNegativeButton("否", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // If a request is still running, clearing isCancel lets
                                        // afterRun handle its reply as usual; if it already
                                        // finished and was dropped, resendAction repeats that
                                        // step.
                                        isCancel = false;
                                        if(!isSending) {    // 傳送中不重送，避免產生重複任務
                                            resendAction();
                                        }
                                    }
                                })
                                .show();
                        }
                    });
            proDialog.show();
        }
    }

    /**
     * Repeats the current step: DATA_UPLOAD restarts the whole record through sendData, form post
     * first, while PHOTO_UPLOAD re-posts only the current photo.
     */
    private void resendAction() {
        if (action == DATA_UPLOAD) {
            sendData();
        } else if (action == PHOTO_UPLOAD) {
            sendPic();
        }
    }

    /**
     * Prepares the photo stage for planIndex: -1 is the single main photo; otherwise picLength and
     * beanPic come from that plan's picList, with no photo when the list is missing or empty.
     */
    private void initPicBean() {

        if (planIndex != -1) {
            beanPlan = ((ArrayList<HashMap<String, Object>>) bean.get("planImg")).get(planIndex);
            if (beanPlan.get("picList") != null) {
                picLength = ((ArrayList<HashMap<String, Object>>) beanPlan.get("picList")).size();
                // a plan whose photos were all deleted keeps an empty picList
                beanPic = picLength == 0 ? null : ((ArrayList<HashMap<String, Object>>) beanPlan.get("picList")).get(picIndex);
            } else {
                picLength = 0;
                beanPic = null;
            }
        } else {
            // The main photo stage has exactly one photo, which run reads through the record's
            // photo_1_1 value.
            picLength = 1;
        }
    }

    /**
     * Picks the step after a photo: finish the record, the next photo in this plan, or the next
     * plan. With planLength 2, plan 0 holding 2 photos and plan 1 none: main photo, plan 0 photo
     * 1, plan 0 photo 2, then plan 1 has picLength 0 and the record finishes.
     */
    private void sendPicCheck() {
        if (planIndex + 1 == planLength && (picIndex + 1 == picLength || picLength == 0)) {// all send to server
            sendOK++;
            // Marks the record as sent and saves it through GlobalVar before moving on, so a later
            // cancel keeps this record's result.
            bean.put("status", "9");// upload complete
            GlobalVar.updateRecords(UploadPlaceActivity.this, bean);
            sendDataCheck();
        } else if (picIndex + 1 != picLength && picLength != 0) {
            picIndex++;
            beanPic = ((ArrayList<HashMap<String, Object>>) beanPlan.get("picList")).get(picIndex);
            sendPic();
        } else {
            // Moving to a plan with no photos makes sendPic fall straight back here, so empty
            // plans are passed over without a request.
            planIndex++;
            picIndex = 0;
            initPicBean();
            sendPic();
        }
    }

    private String getSendMsgText() {
        // The current case is the one after those posted or skipped; e.g. sendOK 1, sendFail 1,
        // checkNum 4, picCount 0 and allPicLength 3 give case 3 / 4 and photo 1 / 3.
        return "案件：" + (sendFail + sendOK + 1) + " / " + checkNum + "\n照片：" + (picCount + 1) + " / " + allPicLength;
    }

    private void sendPic() {
        // picLength 0 means an empty plan, so no request is made and sendPicCheck moves on.
        if (picLength > 0) {
            isCancel = false;
            action = PHOTO_UPLOAD;
            setProDialog(getSendMsgText());
            new ThreadWork(this).excute();
        } else {
            sendPicCheck();
        }
    }

    /**
     * The attempted total is posted plus skipped; records that did not meet the send rule are not
     * counted.
     */
    public void showSuccessMessage() {
        String msgContent = "應傳 " + (sendOK + sendFail) + " 筆" + "\n"
                + "已傳 " + sendOK + " 筆" + "\n"
                + "未傳 " + sendFail + " 筆";
        ShareTool.alertMessage(this, "紀錄傳送結果明細", msgContent);
    }


    //---- for HttpPostUtil
    @NonNull
    private HttpPostUtil getHttpPostUtil(String url, boolean hasImg) throws Exception {

        // Builds the form post for the record at recIndex: fixed client fields first, then every
        // record key not in COLUMN_NO_SEND. Photo bytes are not attached; each photo field carries
        // its own id as value and the files follow through PHOTO_UPLOAD.
        HttpPostUtil conn = new HttpPostUtil(url);
        HashMap<String, Object> record = (HashMap<String, Object>) GlobalVar.getRecords().get(recIndex);
        ArrayList<HashMap<String, Object>> planImg = (ArrayList<HashMap<String, Object>>) record.get("planImg");

        conn.addTextParameter("osType", "2");//For Android
        conn.addTextParameter("appVersion", GlobalVar.getInstance().getVersion());//APP版本號
        conn.addTextParameter("op_user", GlobalVar.getInstance().getChkerID());
        EzekFirebaseMessagingService.getFCMToken();
        conn.addTextParameter("mobile_token", GlobalVar.getInstance().getFcmToken());
        for (Object key : record.keySet()) {
            if (isCloumnNeedSend(key.toString())) {
                // planImg is flattened: plan i becomes number i+2, since number 1 is the main
                // photo, and photo j becomes j+1, e.g. plan 0 photo 0 gives file_name_2 and
                // photo_2_1.
                if (key.equals("planImg")) {
                    for (int i = 0, p = planImg.size(); i < p; i++) {
                        conn.addTextParameter("file_name_" + (i + 2), planImg.get(i).get("file_name").toString());//圖片名稱
                        ArrayList<HashMap<String, Object>> picList = (ArrayList<HashMap<String, Object>>) planImg.get(i).get("picList");
                        if (picList != null) {
                            for (int j = 0, k = picList.size(); j < k; j++) {
                                for (Object picKey : picList.get(j).keySet()) {
                                    String picTextName;
                                    // The photo field carries its id, the same id run sends as
                                    // file_id when posting the file.
                                    if (picKey.equals("imgByte")) {
                                        conn.addTextParameter("photo_" + (i + 2) + "_" + (j + 1), "photo_" + (i + 2) + "_" + (j + 1));
                                        continue;
                                    } else if (picKey.toString().equals("photoLngOri") || picKey.toString().equals("photoLatOri")) {
                                        picTextName = picKey.toString();
                                    } else {
                                        picTextName = picKey.toString() + "_" + (i + 2) + "_" + (j + 1);
                                    }
                                    conn.addTextParameter(picTextName, picList.get(j).get(picKey).toString());
                                }
                            }
                        }
                    }
                } else {
                    // The main photo field carries its id; the stored value is what run passes to
                    // readPhotoS.
                    if (key.equals("photo_1_1")) {
                        conn.addTextParameter("photo_1_1", "photo_1_1");
                    } else {
                        conn.addTextParameter(key.toString(), record.get(key).toString());
                    }
                }
            }
        }
        return conn;
    }

    private void showResendMsg(String msg) {
        // Closes the progress and asks whether to retry the current step or skip the record;
        // skipping counts it as failed and leaves its status "2", so it stays waiting.
        msg += "\n是否要繼續傳送此筆案件(檢查登記碼：" + decid + ")？";
        ShareTool.closePro(proDialog);
        new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.msg_title_validation))
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("繼續", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // action still holds the failed step, so resendAction repeats that step.
                        resendAction();
                    }
                })
                .setNegativeButton("略過", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendFail++;
                        sendDataCheck();
                    }
                })
                .show();
    }

    @Override
    public void run() {
        isSending = true;
        // All three requests share this base address from resources; action picks the path.
        String url = getResources().getString(R.string.ip_test_srv);
        try {
            // Cleared first so a failed or skipped request leaves null, which afterRun treats as
            // no response.
            jsonObject = null;
            if (action == GET_STATUS) {
                url += getResources().getString(R.string.url_get_case_sts);
                // GET with the comma list from initInfo, e.g. "?decid=A,C".
                url += "?decid=" + multiDecid;
                jsonObject = JsonTool.toJsonObject(TransportFactory.getInstance().transport(url));
            } else if (action == DATA_UPLOAD) {
                // While canceled no request is made; afterRun also drops the result.
                if (!isCancel) {
                    url += getResources().getString(R.string.url_dataupload);
                        HttpPostUtil conn = getHttpPostUtil(url, false);
                        resultString = conn.send();
                        InputStream is = new ByteArrayInputStream(resultString.getBytes());
                        jsonObject = JsonTool.toJsonObject(is);

                }
            } else if (action == PHOTO_UPLOAD) {
                if (!isCancel) {
                    url += getResources().getString(R.string.url_photoupload);
                    HttpPostUtil conn = new HttpPostUtil(url);
                    conn.addTextParameter("decid", decid);//登記碼
                    // Same id scheme as getHttpPostUtil: the main photo (planIndex -1) is
                    // photo_1_1, photo j of plan i is photo_(i+2)_(j+1).
                    conn.addTextParameter("file_id", "photo_" + (planIndex + 2) + "_" + (picIndex + 1));//圖檔ID
                    EzekFirebaseMessagingService.getFCMToken();
                    conn.addTextParameter("mobile_token", GlobalVar.getInstance().getFcmToken());
                    // The main photo is read from the record's photo_1_1 value; plan photos from
                    // the imgByte value of beanPic.
                    if (planIndex == -1) {
                        conn.addFileParameter("photo", GlobalVar.readPhotoS(this, bean.get("photo_1_1").toString()));
                    } else {
                        conn.addFileParameter("photo", GlobalVar.readPhotoS(this, beanPic.get("imgByte").toString()));
                    }
                    resultString = conn.send();
                    InputStream is = new ByteArrayInputStream(resultString.getBytes());
                    jsonObject = JsonTool.toJsonObject(is);
                }
            }
        } catch (Exception e) {
            // Failures only print here and leave jsonObject null, so afterRun offers a retry or
            // leaves the screen.
            e.printStackTrace();
        }
    }

    @Override
    public void afterRun() {
        try {
            String msg;
            if (action == GET_STATUS) {
                ShareTool.closePro(proDialog);
                // A null reply for the status request ends in a dialog that closes the activity
                // once acknowledged.
                if (jsonObject != null) {// call complete
                    msg = jsonObject.optString("msg");
                    if (msg.equals("OK")) {
                        caseSts = new ArrayList<HashMap<String, Object>>(JsonTool.convertJSONArrayToList(JsonTool.toJsonArray(jsonObject.optString("data")), null));
                        putRecordStatus();
                        refreshList();
                    } else {// error
                        ShareTool.alertMessage(this, getResources().getString(R.string.msg_title_validation), msg);
                        new AlertDialog.Builder(this)
                                .setTitle(getResources().getString(R.string.msg_title_validation))
                                .setMessage(msg)
                                .setCancelable(false)
                                .setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        exitActivity();
                                    }
                                })
                                .show();
                    }
                } else {// server die
                    new AlertDialog.Builder(this)
                            .setTitle(getResources().getString(R.string.msg_title_validation))
                            .setMessage(getResources().getString(R.string.msg_http_no_response))
                            .setCancelable(false)
                            .setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    exitActivity();
                                }
                            })
                            .show();
                }
                // Reset so later onResume calls apply caseSts again and rebuild the list.
                action = NO_ACTION;
            } else if (action == DATA_UPLOAD) {
                // With isCancel set the reply is dropped; the chain resumes only through the
                // cancel dialog.
                if (!isCancel) {
                    if (jsonObject != null) {
                        // getString throws when msg is missing, which reaches the catch and offers
                        // a retry like a missing reply.
                        msg = jsonObject.getString("msg");
                        if (!resultString.isEmpty() && msg.equals("OK")) {
                            // Form accepted: the main photo stage follows, since planIndex is
                            // still -1.
                            initPicBean();
                            sendPic();
                        } else {
                            showResendMsg(msg);
                        }
                    } else {
                        showResendMsg(getResources().getString(R.string.msg_http_no_response));
                    }
                }
            } else if (action == PHOTO_UPLOAD) {
                if (!isCancel) {
                    if (jsonObject != null) {
                        msg = jsonObject.getString("msg");
                        if (!resultString.isEmpty() && msg.equals("OK")) {
                            // Counted only on acceptance, so a retried photo is not counted twice.
                            picCount++;
                            sendPicCheck();
                        } else {
                            showResendMsg(msg);
                        }
                    } else {
                        showResendMsg(getResources().getString(R.string.msg_http_no_response));
                    }

                }
            }
        } catch (Exception e) {
            // Failure handling mirrors the null-reply cases of each action.
            if (action == GET_STATUS) {
                new AlertDialog.Builder(this)
                        .setTitle(getResources().getString(R.string.msg_title_validation))
                        .setMessage(getResources().getString(R.string.msg_http_no_response))
                        .setCancelable(false)
                        .setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                exitActivity();
                            }
                        })
                        .show();
            } else if (action == DATA_UPLOAD) {
                showResendMsg(getResources().getString(R.string.msg_http_no_response));
            } else if (action == PHOTO_UPLOAD) {
                showResendMsg(getResources().getString(R.string.msg_http_no_response));
            }
            e.printStackTrace();
        } finally {
            // Cleared even on failure so the cancel dialog's "no" can resume later.
            isSending = false;
        }
    }

    /**
     * Copies each server form state and its name onto the record with the same decid; entries
     * whose lookup returns -1 are ignored.
     */
    public void putRecordStatus() {
        if (caseSts != null) {
            for (int i = 0; i < caseSts.size(); i++) {
                String mdecid = caseSts.get(i).get("decid").toString();
                String sts = caseSts.get(i).get("casestate").toString();
                String stsName = caseSts.get(i).get("desc").toString();
                int findIndex = GlobalVar.getInstance().findRecordByDecid(mdecid, "0,1");
                if (findIndex != -1) {
                    GlobalVar.getRecords().get(findIndex).put("formSts", sts);
                    GlobalVar.getRecords().get(findIndex).put("formStsName", stsName);
                }
            }
        }
    }


    @Override
    public void onClick(View v) {
        if (v == uploadPlaceSelectAll) {
            if (uploadPlaceSelectAll.getText().equals(SELECT_ALL)) {
                uploadPlaceSelectAll.setText(SELECT_NONE);
                setChecked(true, false);
            } else {
                uploadPlaceSelectAll.setText(SELECT_ALL);
                setChecked(false, false);
            }
            // Rows read the checked flag from GlobalVar in getView, so rebinding is enough without
            // rebuilding listData.
            placeListAdapter.notifyDataSetChanged();
        }
    }

    private void deleteBatch(int pattern) {
        // Statuses in this list are kept; checked closed records (formSts "1") go whatever their
        // status. DELETE_ALL keeps only "0" and "1", so waiting records with status "2" are
        // deleted too, while DELETE_INVALID keeps "2".
        String preserveStatus = "0,1,2";// 保留不刪的狀態
        if (pattern == DELETE_INVALID) {
            preserveStatus = "0,1,2";
        } else if (pattern == DELETE_ALL) {
            preserveStatus = "0,1";
        }
        // Walks from the last index down, so a removal at i leaves the lower indices still to be
        // visited in place.
        for (int i = GlobalVar.getRecords().size() - 1, p = 0; i >= p; i--) {
            String status = GlobalVar.getRecords().get(i).get("status").toString();
            String formSts = GlobalVar.getRecords().get(i).get("formSts").toString();
            boolean checked = (boolean) GlobalVar.getRecords().get(i).get("checked");
            if ((!preserveStatus.contains(status) || formSts.equals("1")) && checked) {// 已結案　or　非保留狀態
                GlobalVar.deleteData(this, i);
            }
        }
        // Rebuilding the list gives rows indices that match the shortened records.
        resetChecked();
        ShareTool.alertMessage(this, "資料處理", "紀錄刪除成功");
    }

    /**
     * True when any checked record still waits to be sent, by the same test sendData uses.
     */
    private boolean hasSendWait() {
        boolean result = false;
        for (int i = 0, p = GlobalVar.getRecords().size(); i < p; i++) {
            String status = GlobalVar.getRecords().get(i).get("status").toString();
            String formSts = GlobalVar.getRecords().get(i).get("formSts").toString();
            boolean checked = (boolean) GlobalVar.getRecords().get(i).get("checked");
            if (status.equals("2") && formSts.equals("0") && checked) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * With isSendWait only checked records a send would post are counted; without it every checked
     * record.
     */
    private int getCheckedNum(boolean isSendWait) {
        int result = 0;
        for (int i = 0, p = GlobalVar.getRecords().size(); i < p; i++) {
            boolean checked = (boolean) GlobalVar.getRecords().get(i).get("checked");
            String status = GlobalVar.getRecords().get(i).get("status").toString();
            String formSts = GlobalVar.getRecords().get(i).get("formSts").toString();
            if (isSendWait) {
                if (checked && status.equals("2") && formSts.equals("0")) {
                    result++;
                }
            } else {
                if (checked) {
                    result++;
                }
            }
        }
        return result;
    }

    /**
     * SimpleAdapter subclass whose getView binds each row by hand and wires the row tap, checkbox,
     * link and delete button to the record at the row's stored index.
     */
    private class PlaceListAdapter extends SimpleAdapter {
        private Context context;
        private List<? extends Map<String, ?>> data;
        private int resource;
        private int[] to;
        private String[] from;

        public PlaceListAdapter(Context context, List<? extends Map<String, ?>> data,// array data
                                int resource,// item layout
                                String[] from,  // mapping column name
                                int[] to) { // item view ids
            super(context, data, resource, from, to);
            this.context = context;
            this.data = data;
            this.resource = resource;
            this.to = to;
            this.from = from;
        }

        @Override
        public int getCount() {
            return super.getCount();
        }

        @Override
        public Object getItem(int position) {
            return super.getItem(position);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Finds the child views once per inflated row and reuses them from the tag on recycled
            // rows.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                LayoutInflater layoutInflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
                convertView = layoutInflater.inflate(resource, null);
                viewHolder.uploadPlaceStatus = (TextView) convertView.findViewById(to[0]);
                viewHolder.uploadPlaceName = (TextView) convertView.findViewById(to[1]);
                viewHolder.uploadPlaceNumber = (TextView) convertView.findViewById(to[2]);
                viewHolder.uploadPlacePicCount = (TextView) convertView.findViewById(to[3]);
                viewHolder.uploadPlaceDelete = (Button) convertView.findViewById(to[4]);
                viewHolder.uploadPlaceBlock = (LinearLayout) convertView.findViewById(to[5]);
                viewHolder.uploadPlaceCheckBox = (CheckBox) convertView.findViewById(to[6]);
                viewHolder.uploadPlaceURL = (TextView) convertView.findViewById(to[7]);
                viewHolder.uploadPlaceIndi = (ImageView) convertView.findViewById(to[8]);
                viewHolder.uploadPlaceFormSts = (TextView) convertView.findViewById(to[9]);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            String mdecid = data.get(position).get(from[2]).toString();
            String picNum = data.get(position).get(from[3]).toString();
            // Index into GlobalVar.getRecords(), captured for the listeners below.
            final int mRecIndex = (int) data.get(position).get(from[5]);
            final String formSts = data.get(position).get(from[6]).toString();
            //---
            viewHolder.uploadPlaceStatus.setText(data.get(position).get(from[0]).toString());
            viewHolder.uploadPlaceStatus.setBackgroundColor(context.getResources().getColor((int) data.get(position).get(from[4])));
            viewHolder.uploadPlaceName.setText(data.get(position).get(from[1]).toString());
            viewHolder.uploadPlaceNumber.setText(mdecid);
            viewHolder.uploadPlacePicCount.setText(picNum);
            // Checkbox state comes from the record, not listData, so select-all only needs
            // notifyDataSetChanged.
            viewHolder.uploadPlaceCheckBox.setChecked((boolean) GlobalVar.getRecords().get(mRecIndex).get("checked"));
            // Closed case: indicator hidden and the row tap cleared, since a recycled row could
            // still hold another row's listener.
            if (formSts.equals("1")) {// 已結案
                viewHolder.uploadPlaceIndi.setVisibility(View.INVISIBLE);
                viewHolder.uploadPlaceBlock.setOnClickListener(null);
            } else {
                viewHolder.uploadPlaceIndi.setVisibility(View.VISIBLE);
                // click event
                viewHolder.uploadPlaceBlock.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens PlaceFloorActivity for this record; onResume rebuilds the list on
                        // return.
                        Intent intent = new Intent(UploadPlaceActivity.this, PlaceFloorActivity.class);
                        intent.putExtra("recpos", mRecIndex);
                        intent.putExtra("proType", "1");
                        startActivity(intent);
                    }
                });
            }
            viewHolder.uploadPlaceCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean isChecked = ((CheckBox) v).isChecked();
                    // Writes the check straight into the shared record, where counts, sends and
                    // deletes read it.
                    GlobalVar.getRecords().get(mRecIndex).put("checked", isChecked);
                }
            });
            final String formStsName = data.get(position).get(from[7]).toString();
            viewHolder.uploadPlaceFormSts.setText(formStsName);

            viewHolder.uploadPlaceURL.setClickable(true);
            viewHolder.uploadPlaceURL.setMovementMethod(LinkMovementMethod.getInstance());
            // Link to the web query page for this decid, built from the same base address as the
            // uploads; LinkMovementMethod makes the anchor tappable.
            String url = getResources().getString(R.string.ip_test_srv) + getResources().getString(R.string.url_web_site) + "?file_type=U2,U5&decid=" + mdecid;
            String text = "<a href='" + url + "'>網路申報查詢</a>";
            viewHolder.uploadPlaceURL.setText(Html.fromHtml(text));

            viewHolder.uploadPlaceDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(UploadPlaceActivity.this)
                            .setTitle("刪除紀錄")
                            .setMessage("是否確定要刪除此筆紀錄")
                            .setCancelable(false)
                            .setPositiveButton("是", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Deletes by record index and rebuilds the list, so the
                                    // remaining rows get their shifted indices.
                                    GlobalVar.deleteData(UploadPlaceActivity.this, mRecIndex);
                                    refreshList();
                                }
                            })
                            .setNegativeButton("否", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                }
            });
            return convertView;
        }

        /**
         * Row child views found once after inflation and stored as the row's tag.
         */
        class ViewHolder {
            TextView uploadPlaceStatus;
            TextView uploadPlaceName;
            TextView uploadPlaceNumber;
            TextView uploadPlacePicCount;
            Button uploadPlaceDelete;
            LinearLayout uploadPlaceBlock;
            CheckBox uploadPlaceCheckBox;
            TextView uploadPlaceURL;
            ImageView uploadPlaceIndi;
            TextView uploadPlaceFormSts;
        }
    }
}

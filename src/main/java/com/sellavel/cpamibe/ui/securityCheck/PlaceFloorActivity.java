/*
 * Shows one case record from GlobalVar.getRecords() at index recpos: its name, its decid, its case
 * photo and the list of its floor plans. onCreate binds the views and reads the extras, and
 * onResume then rebuilds the screen from the record through refreshInfo. The camera button shoots
 * into the case's filePath folder, and onActivityResult stamps that picture, stores it under a new
 * name in the record's "photo_1_1" key and saves the record. The finish menu item refuses to act
 * until hasPhoto is true, then sets status "2" and saves.
 */
package com.sellavel.cpamibe.ui.securityCheck;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.sellavel.cpamibe.R;
import com.sellavel.cpamibe.pubVar.GlobalVar;
import com.sellavel.cpamibe.ui.common.CustomActivity;
import com.sellavel.cpamibe.ui.common.ViewPicActivity;

import ezek.tool.ShareTool;
import ezek.tool.TimeFormat;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class PlaceFloorActivity extends CustomActivity implements View.OnClickListener {

    /**
     * Request code given to ShareTool.takePicture and matched again in onActivityResult.
     */
    public static final int TAKE_PIC = 8888;

    /**
     * Index of this case in GlobalVar.getRecords(); it is passed on unchanged to the plan screen
     * and the picture viewer, which read the same record.
     */
    private int recpos = 0;
    // "0" = 案件列表進入 (可完成檢查), "1" = 紀錄上傳進入
    private String proType = "0";
    /**
     * Copied from the record on each refresh; it is stamped on the photo and starts the stored
     * photo's name.
     */
    private String decid = "";
    /**
     * Set only when the camera button is pressed and read back in onActivityResult, so it stays
     * null until then.
     */
    private File tmpFile = null;

    private TextView placeFloorName;
    private TextView placeFloorNumber;
    private Button placeFloorCamera;
    private ImageView placeFloorPhoto;
    private ListView placeFloorListView;

    /**
     * The record map from GlobalVar.getRecords() at recpos, read again by every refreshInfo and
     * changed by put before GlobalVar.updateRecords saves it.
     */
    private HashMap<String, Object> bean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place_floor);
        initUI();

        // Runs before the first onResume, so recpos and proType are set before refreshInfo and
        // onCreateOptionsMenu use them.
        initInfo();
    }

    private void initUI() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        placeFloorName = (TextView) findViewById(R.id.placeFloorName);
        placeFloorNumber = (TextView) findViewById(R.id.placeFloorNumber);
        placeFloorCamera = (Button) findViewById(R.id.placeFloorCamera);
        placeFloorPhoto = (ImageView) findViewById(R.id.placeFloorPhoto);
        placeFloorListView = (ListView) findViewById(R.id.placeFloorListView);

        placeFloorCamera.setOnClickListener(this);
        placeFloorPhoto.setOnClickListener(this);

        /* 點選平面圖，開啟平面圖拍照頁面 */
        placeFloorListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(PlaceFloorActivity.this, PlaceFloorDetailActivity.class);
                intent.putExtra("recpos", recpos);
                // The row position is used as the index into the record's "planImg" list, which
                // holds because the adapter is built from that list in order.
                intent.putExtra("plnpos", position);
                startActivity(intent);
            }
        });
    }

    /********************************************************************************************************************
     /* initInfo()  ==> 讀取傳入參數
     *
     * 傳入參數： recpos = 該案件在 GlobalVar.getRecords() 的位置 ｜ proType = "0" 案件列表 / "1" 紀錄上傳
     * */
    private void initInfo() {
        // getExtras() must not be null here; a missing "recpos" gives 0 and a missing "proType"
        // gives "0".
        recpos = getIntent().getExtras().getInt("recpos");
        proType = getIntent().getExtras().getString("proType", "0");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The record is read again on every resume: the plan screen may have changed it.
        refreshInfo();
    }

    private void refreshInfo() {
        bean = (HashMap<String, Object>) GlobalVar.getRecords().get(recpos);
        decid = bean.get("decid").toString();
        placeFloorName.setText(bean.get("decnam").toString());
        placeFloorNumber.setText(decid);

        if (hasPhoto()) {
            // readPhotoS can give null; the image is then cleared but the view stays visible,
            // since a photo name is recorded.
            byte[] photo = GlobalVar.readPhotoS(this, bean.get("photo_1_1").toString());
            placeFloorPhoto.setImageBitmap(photo == null ? null : ShareTool.Bitmap_process(photo));
            placeFloorPhoto.setVisibility(View.VISIBLE);
        } else {
            placeFloorPhoto.setImageBitmap(null);
            placeFloorPhoto.setVisibility(View.GONE);
        }

        // Each map in "planImg" is one plan; SimpleAdapter shows its "filedesc" value in the row's
        // placeFloorPlanName text.
        ArrayList<HashMap<String, Object>> planImg = (ArrayList<HashMap<String, Object>>) bean.get("planImg");
        placeFloorListView.setAdapter(new SimpleAdapter(this, planImg, R.layout.list_place_floor,
                new String[]{"filedesc"}, new int[]{R.id.placeFloorPlanName}));
    }

    private boolean hasPhoto() {
        // A photo counts only when the key holds a non-null value whose text is not empty.
        return bean.get("photo_1_1") != null && !bean.get("photo_1_1").toString().isEmpty();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // 完成檢查只在案件列表進入時提供
        if (proType.equals("0")) {
            getMenuInflater().inflate(R.menu.menu_place_floor, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                exitActivity();
                break;
            case R.id.placeFloorFinish:
                if (!hasPhoto()) {
                    ShareTool.alertMessage(this, getString(R.string.msg_title_validation), "請先拍攝案件照片");
                } else {
                    // 待傳: the case leaves the case list and shows in the upload list.
                    bean.put("status", "2");
                    // The status is put into bean before updateRecords so the saved record carries
                    // it.
                    GlobalVar.updateRecords(this, bean);
                    exitActivity();
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v == placeFloorCamera) {
            // 存到案件資料夾
            tmpFile = new File(bean.get("filePath").toString() + "/photo_1_1.jpg");
            ShareTool.takePicture(this, tmpFile, TAKE_PIC);
        } else if (v == placeFloorPhoto) {
            Intent intent = new Intent(this, ViewPicActivity.class);
            intent.putExtra("type", 1);
            intent.putExtra("recpos", recpos);
            startActivity(intent);
        }
    }

    /********************************************************************************************************************
     /* onActivityResult : 拍照完成後縮圖、轉正、蓋字，存成案件照片 photo_1_1
     * */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent dataIntent) {
        super.onActivityResult(requestCode, resultCode, dataIntent);
        try {
            if (resultCode == Activity.RESULT_OK && requestCode == TAKE_PIC) {
                // A null result saves nothing and keeps both the temporary file and the old photo.
                byte[] photo = ShareTool.stampPhoto(tmpFile, decid);
                if (photo != null) {
                    // The temporary file is removed only after the stamped bytes are in memory.
                    tmpFile.delete();
                    // The earlier case photo is replaced, so its file goes first.
                    if (hasPhoto()) GlobalVar.deletePhoto(this, bean.get("photo_1_1").toString());
                    // For decid "A12" the name is "A12-photo_1_1_" followed by
                    // TimeFormat.getTime(), so each shot gets a new stored name.
                    String name = decid + "-photo_1_1_" + TimeFormat.getTime();
                    GlobalVar.writePhoto(this, name, photo);
                    bean.put("photo_1_1", name);
                    // Runs before updateRecords so whatever it changes in bean is saved in the
                    // same write.
                    GlobalVar.updateStatusByPhoto(bean);
                    GlobalVar.updateRecords(this, bean);
                    // Rebuilds the screen so the new photo shows at once.
                    refreshInfo();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // the photo could not be written: it is not kept, and the user is told
            ShareTool.alertMessage(this, "照片儲存失敗", "照片無法寫入裝置，請再拍一次");
        }
    }
}

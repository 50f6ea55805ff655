/*
 * Reads recpos, plnpos and picpos from the intent, then picks the record, its plan map from
 * "planImg" and the photo map at picpos in gPicList. Mark and location each open another screen
 * for a result, and beanPic changes only when that screen answers RESULT_OK. Every change ends in
 * saveRecord, which puts ShareTool.getDeepCopy(picList) into the plan's "picList" key, runs
 * GlobalVar.updateStatusByPhoto and saves the record. gPicList must already hold this plan's
 * photos when the screen opens, because picpos indexes into it.
 */
package com.sellavel.cpamibe.ui.securityCheck;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.sellavel.cpamibe.R;
import com.sellavel.cpamibe.pubVar.GlobalVar;
import com.sellavel.cpamibe.ui.common.CustomActivity;
import com.sellavel.cpamibe.ui.common.ViewPicActivity;

import ezek.tool.ShareTool;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One photo of a plan: shows it, marks it again, sets its location or deletes it. It works on
 * GlobalVar's gPicList, the plan screen's shared copy, and writes each change into the record.
 */
public class PlaceFloorDetailPicActivity extends CustomActivity {

    /**
     * Request code for the mark screen, matched in onActivityResult.
     */
    public static final int MARK_PLAN = 7777;
    /**
     * Request code for the map screen, matched in onActivityResult.
     */
    public static final int SET_LOCATION = 6666;

    private int recpos = 0, plnpos = 0, picpos = 0;
    private ImageView placeFloorDetailPicPhoto;

    /**
     * The list held by GlobalVar, not a local one, so removing an entry here changes what other
     * screens see through getgPicList.
     */
    private ArrayList<HashMap<String, Object>> picList;
    /**
     * beanPic is an element of picList, so a put on it changes the entry that saveRecord copies
     * into the plan.
     */
    private HashMap<String, Object> bean, beanPlan, beanPic;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place_floor_detail_pic);
        initUI();
        initInfo();
    }

    private void initUI() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        placeFloorDetailPicPhoto = (ImageView) findViewById(R.id.placeFloorDetailPicPhoto);
        placeFloorDetailPicPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ViewPicActivity reads the photo from the saved record, which every change here
                // has already written.
                Intent intent = new Intent(PlaceFloorDetailPicActivity.this, ViewPicActivity.class);
                intent.putExtra("type", 0);
                intent.putExtra("recpos", recpos);
                intent.putExtra("plnpos", plnpos);
                intent.putExtra("picpos", picpos);
                startActivity(intent);
            }
        });
    }

    private void initInfo() {
        recpos = getIntent().getExtras().getInt("recpos");
        plnpos = getIntent().getExtras().getInt("plnpos");
        picpos = getIntent().getExtras().getInt("picpos");

        bean = (HashMap<String, Object>) GlobalVar.getRecords().get(recpos);
        beanPlan = ((ArrayList<HashMap<String, Object>>) bean.get("planImg")).get(plnpos);
        picList = GlobalVar.getInstance().getgPicList();
        // picpos must be inside gPicList's range or get throws.
        beanPic = picList.get(picpos);

        // The "imgByte" value is the stored photo name that readPhotoS reads.
        placeFloorDetailPicPhoto.setImageBitmap(ShareTool.Bitmap_process(GlobalVar.readPhotoS(this, beanPic.get("imgByte").toString())));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_place_floor_detail_pic, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                exitActivity();
                break;
            case R.id.placeFloorDetailPicMark:
                Intent intent = new Intent(this, PlaceFloorDetailPicMarkActivity.class);
                intent.putExtra("recpos", recpos);
                intent.putExtra("plnpos", plnpos);
                intent.putExtra("picpos", picpos);
                startActivityForResult(intent, MARK_PLAN);
                break;
            case R.id.placeFloorDetailPicLocation:
                // The map opens on the photo's own location, or where the device is without one.
                GlobalVar.getInstance().setSelLat(beanPic.get("photoLat").toString());
                GlobalVar.getInstance().setSelLng(beanPic.get("photoLng").toString());
                startActivityForResult(new Intent(this, PlaceFloorMapActivity.class), SET_LOCATION);
                break;
            case R.id.placeFloorDetailPicDelete:
                new AlertDialog.Builder(this)
                        .setTitle("刪除照片")
                        .setMessage("是否確定要刪除此張照片")
                        .setCancelable(false)
                        .setPositiveButton("是", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The file is deleted, then the entry is removed, then the list is
                                // saved; after the removal picpos no longer names this photo, so
                                // the screen closes.
                                GlobalVar.deletePhoto(PlaceFloorDetailPicActivity.this, beanPic.get("imgByte").toString());
                                picList.remove(picpos);
                                saveRecord();
                                exitActivity();
                            }
                        })
                        .setNegativeButton("否", null)
                        .show();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent dataIntent) {
        super.onActivityResult(requestCode, resultCode, dataIntent);
        // A cancelled mark or map screen leaves beanPic unchanged and nothing is saved.
        if (resultCode != RESULT_OK) return;
        if (requestCode == MARK_PLAN) {
            ShareTool.putMark(beanPic);
            saveRecord();
        } else if (requestCode == SET_LOCATION) {
            // Reads back the point the map screen left in GlobalVar's selection.
            beanPic.put("photoLat", GlobalVar.getInstance().getSelLat());
            beanPic.put("photoLng", GlobalVar.getInstance().getSelLng());
            saveRecord();
        }
    }

    private void saveRecord() {
        beanPlan.put("picList", ShareTool.getDeepCopy(picList));
        // Runs after the plan's list is replaced and before the save, so the saved record holds
        // its result.
        GlobalVar.updateStatusByPhoto(bean);
        GlobalVar.updateRecords(this, bean);
    }
}

/*
 * Shows one stored photo full screen in a zoomable view. Intent extras choose it: type 1 takes the
 * record's photo_1_1, and any other type takes imgByte from picture picpos of plan plnpos in
 * record recpos. That value is a stored photo name whose bytes are read through GlobalVar, decoded
 * by ShareTool and shown with zoom up to tenfold; the action bar home button leaves with a slide.
 */
package com.sellavel.cpamibe.ui.common;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.sellavel.cpamibe.R;
import com.sellavel.cpamibe.pubVar.GlobalVar;

import ezek.tool.ShareTool;

import java.util.ArrayList;
import java.util.HashMap;

public class ViewPicActivity extends CustomActivity{//pic用

	private SubsamplingScaleImageView viewPicPhoto;

    /**
     * bean and beanPlan are filled only when type is not 1.
     */
    HashMap<String, Object> bean;
    HashMap<String, Object> beanPlan;
    HashMap<String, Object> beanPic;

    private int recpos = 0;//紀錄位置物件
    private int plnpos = 0;//平面圖位置物件
    private int picpos = 0;//圖片位置物件
    private int type = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_pic);
		initUI();
		initInfo();
	}

	private void initUI(){
        viewPicPhoto = (SubsamplingScaleImageView) findViewById(R.id.viewPicPhoto);

        ActionBar actionBar = getSupportActionBar();//取得AppCompatActivity擴充的ActionBar，優先使用
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

	private void initInfo(){
        // The extras must exist; a missing int key reads as 0, which selects the first record,
        // plan or picture.
        type = getIntent().getExtras().getInt("type");//種類
        recpos = getIntent().getExtras().getInt("recpos");//紀錄位置物件
        plnpos = getIntent().getExtras().getInt("plnpos");//平面圖位置物件
        picpos = getIntent().getExtras().getInt("picpos");//圖片位置物件
        byte[] imgByte;
        Bitmap imgByteBmp;
        String key = "";
        if(type==1){
            // For type 1 the record itself holds the photo name, so plnpos and picpos go unused.
            beanPic = (HashMap<String, Object>) GlobalVar.getRecords().get(recpos);//紀錄
            key = "photo_1_1";
        }else{
            bean = (HashMap<String, Object>) GlobalVar.getRecords().get(recpos);//紀錄
            beanPlan = ((ArrayList<HashMap<String, Object>>)bean.get("planImg")).get(plnpos);//planImg的平面圖
            beanPic = ((ArrayList<HashMap<String, Object>>)beanPlan.get("picList")).get(picpos);//平面圖的圖片頁
            key = "imgByte";
        }
        // The map holds the photo's stored name, not its bytes; a missing key throws here.
        imgByte = GlobalVar.readPhotoS(this,beanPic.get(key).toString());
        imgByteBmp = ShareTool.Bitmap_process(imgByte);
        viewPicPhoto.setImage(ImageSource.bitmap(imgByteBmp));
        // Allows zooming up to ten times the image's pixel size.
        viewPicPhoto.setMaxScale(10f);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //使用activity的getSupportActionBar()产生的actionbar的Id为android.R.id.home
        if(item.getItemId()==android.R.id.home){
            //當按下ActionBar的返回鍵
            onBackPressed();
            // Same back-and-slide as exitActivity in CustomActivity.
            this.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        }
        return super.onOptionsItemSelected(item);
    }
}

/*
 * Shows one floor plan of a record, with numbered pins and a horizontal strip of thumbnails for
 * the photos taken on that plan, and lets the user add photos with the camera. The record and plan
 * come from GlobalVar.getRecords() by the indexes in the intent. The working photo list is
 * published through GlobalVar's gPicList so the marking and picture activities can reach it. A new
 * photo goes camera, stamp, pending entry in pic/picByte, marking activity, then storage and
 * saveRecord. The two location listeners keep GlobalVar's current lat/lng fresh so addPicture can
 * copy it into each new entry.
 */
package com.sellavel.cpamibe.ui.securityCheck;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.sellavel.cpamibe.R;
import com.sellavel.cpamibe.pubVar.GlobalVar;
import com.sellavel.cpamibe.ui.common.CustomActivity;
import com.sellavel.cpamibe.ui.widget.MapPin;
import com.sellavel.cpamibe.ui.widget.MultiPinView;

import ezek.tool.LocationFormat;
import ezek.tool.ShareTool;
import ezek.tool.TimeFormat;
import ezek.ui.RecyclerViewEmptySupport;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class PlaceFloorDetailActivity extends CustomActivity implements View.OnClickListener {

    /**
     * Request codes that onActivityResult uses to tell the camera result from the marking
     * activity's result.
     */
    public static final int TAKE_PIC = 8888;
    public static final int MARK_PLAN = 7777;

    /**
     * recpos indexes GlobalVar.getRecords() and plnpos indexes that record's "planImg" list; both
     * are passed on to the child activities so they open the same photo list.
     */
    private int recpos = 0;
    private int plnpos = 0;
    /**
     * Camera output file, read back and then deleted once the TAKE_PIC result has been stamped.
     */
    private File tmpFile = null;
    private String decid = "";
    private String filePath = "";

    /**
     * Working photo list behind both the pins and the thumbnail strip; the adapter keeps this same
     * object, so entries added or removed here show after notifyDataSetChanged.
     */
    private ArrayList<HashMap<String, Object>> picList = new ArrayList<>();
    /**
     * The photo between the TAKE_PIC and MARK_PLAN results: addPicture fills pic and picByte, and
     * the MARK_PLAN result stores picByte under pic's "imgByte" name.
     */
    private HashMap<String, Object> pic = null;

    private TextView placeFloorDetailTitle;
    private MultiPinView placeFloorDetailPlan;

    private LocationManager lm;
    private LocationListener locationGpsListener, locationWifiListener;
    /**
     * Lets the first fix through whatever its age; after that, fixes older than one second are
     * ignored.
     */
    private boolean isFirstLoc = true;

    private LinearLayout placeFloorDetailCamera;

    private RecyclerViewEmptySupport placeFloorDetailRView;
    private TextView placeFloorDetailRVEmptyView;
    PicRViewAdapter picRVAdapter;

    private HashMap<String, Object> bean, beanPlan;
    private byte[] picByte = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place_floor_detail);
        initUI();

        initInfo();


    }

    /**
     * Only looks up the LocationManager and creates the listeners here; they are registered in
     * onResume and removed in onPause.
     */
    private void initUI() {
        lm = (LocationManager) getSystemService(LOCATION_SERVICE);

        /** 宣告GPS與Wifi定位資訊 Listener */
        locationGpsListener = new GpsInfo();
        locationWifiListener = new NetInfo();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        placeFloorDetailTitle = (TextView) findViewById(R.id.placeFloorDetailTitle);
        placeFloorDetailPlan = (MultiPinView) findViewById(R.id.placeFloorDetailPlan);
        placeFloorDetailCamera = (LinearLayout) findViewById(R.id.placeFloorDetailCamera);
        placeFloorDetailRView = (RecyclerViewEmptySupport) findViewById(R.id.placeFloorDetailRView);
        placeFloorDetailRVEmptyView = (TextView) findViewById(R.id.placeFloorDetailRVEmptyView);

        placeFloorDetailRView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        placeFloorDetailRView.setEmptyView(placeFloorDetailRVEmptyView);
        placeFloorDetailRView.setHasFixedSize(true);
        placeFloorDetailRView.setItemViewCacheSize(20);
        placeFloorDetailRView.setDrawingCacheEnabled(true);
        placeFloorDetailRView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        placeFloorDetailCamera.setOnClickListener(this);

        // With quick scale off and the double-tap handlers below consuming their events, double
        // taps do not zoom the plan.
        placeFloorDetailPlan.setQuickScaleEnabled(false);

        // Every handler except the two double-tap ones hides the plan's drawing. Returning true
        // consumes the event, and the base class returns false for scroll, fling and context
        // click, so those still reach the plan view and panning keeps working.
        final GestureDetector gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            public boolean onSingleTapConfirmed (MotionEvent e){
                placeFloorDetailPlan.setDraw(false);
                return true;
            }
            public boolean onScroll (MotionEvent e1, MotionEvent e2, float distanceX, float distanceY){
                placeFloorDetailPlan.setDraw(false);
                return super.onScroll(e1, e2, distanceX, distanceY);
            }

            public boolean onFling (MotionEvent e1, MotionEvent e2, float velocityX, float velocityY){
                placeFloorDetailPlan.setDraw(false);
                return super.onFling(e1, e2, velocityX, velocityY);
            }

            public boolean onDoubleTap (MotionEvent e){
                return true;
            }

            public boolean onDoubleTapEvent (MotionEvent e){
                return true;
            }

            public boolean onContextClick (MotionEvent e){
                placeFloorDetailPlan.setDraw(false);
                return super.onContextClick(e);
            }
        });

        /* 平面圖的觸控事件交給 GestureDetector 處理 */
        placeFloorDetailPlan.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // When the detector reports true, Android does not pass the event on to the plan
                // view's own onTouchEvent.
                return gestureDetector.onTouchEvent(motionEvent);
            }
        });

    }


    /********************************************************************************************************************
     /* initInfo()  ==> 讀取並顯示該案件的資訊
     *
     * 傳入參數： recpos = 傳進來的該案件位置 ｜ plnpos = 傳進來的該案件平面圖位置
     * */
    private void initInfo() {
        recpos = getIntent().getExtras().getInt("recpos");
        plnpos = getIntent().getExtras().getInt("plnpos");

        bean = (HashMap<String, Object>) GlobalVar.getRecords().get(recpos);
        beanPlan = ((ArrayList<HashMap<String, Object>>) bean.get("planImg")).get(plnpos);
        decid = bean.get("decid").toString();

        // A stored list is deep-copied, so edits stay off the record until saveRecord writes them
        // back. With no stored list, the new empty list is shared as it is.
        if (beanPlan.get("picList") != null) {
            picList = (ArrayList<HashMap<String, Object>>) beanPlan.get("picList");
            GlobalVar.getInstance().setgPicList(ShareTool.getDeepCopy(picList));
            picList = GlobalVar.getInstance().getgPicList();
        }else {
            GlobalVar.getInstance().setgPicList(picList);
        }

        filePath = bean.get("filePath").toString();
        placeFloorDetailTitle.setText(beanPlan.get("filedesc").toString());
        // Clears the last position, so a photo taken before any fix gets empty lat/lng. It also
        // resets the modify flag, which a completed mark sets.
        GlobalVar.getInstance().setNowLat("");
        GlobalVar.getInstance().setNowLng("");
        GlobalVar.getInstance().setModify(false);

        // Creates picRVAdapter, which onResume uses right after onCreate, so this has to run
        // first.
        refreshList();
    }

    /**
     * Pin numbers come from list positions, not from a running count, so they match the thumbnail
     * labels. Example: if the second of three photos has no coordinates, the plan shows pins 1 and
     * 3. Entries with empty coordinates or an empty photoDType get no pin.
     */
    private void drawPins() {
        ArrayList<MapPin> mapPins = new ArrayList<>();
        if(picList != null){
            int iPl = picList.size();
            for (int i = 0; i < iPl; i++) {
                if (picList.get(i).get("photoXpt") != null && picList.get(i).get("photoYpt") != null) {
                    if (!picList.get(i).get("photoXpt").toString().isEmpty() && !picList.get(i).get("photoYpt").toString().isEmpty()) {
                        if (!picList.get(i).get("photoDType").toString().isEmpty()) {
                            MapPin mapPin = new MapPin(Float.parseFloat(picList.get(i).get("photoXpt").toString()), Float.parseFloat(picList.get(i).get("photoYpt").toString()), i + 1, (int) picList.get(i).get("photoDType"));
                            mapPins.add(mapPin);
                        }
                    }
                }
            }
            placeFloorDetailPlan.setPins(mapPins);
        }
    }

    @Override
    protected void onPause() {
        // Stops both providers while the screen is not visible; onResume registers them again.
        super.onPause();

        if(locationGpsListener != null) {
            lm.removeUpdates(locationGpsListener);
        }
        if(locationWifiListener != null) {
            lm.removeUpdates(locationWifiListener);
        }
    }

    @Override
    protected void onResume() {
        // Both providers are requested with zero time and distance, so every fix is delivered. A
        // SecurityException, for example without location permission, is only logged, and photos
        // then keep whatever lat/lng GlobalVar holds. The plan image and pins are reloaded each
        // time, since a child activity may have changed the shared list while this one was paused.
        super.onResume();

        //取得GPS Handler資訊
        try {
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationGpsListener);
            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationWifiListener);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        picRVAdapter.notifyDataSetChanged();
        placeFloorDetailPlan.setImage(ImageSource.uri(filePath+"/"+beanPlan.get("file_name")));
        placeFloorDetailPlan.setDraw(false);
        drawPins();
    }



    /********************************************************************************************************************
     /* GPS info
     * */
    private class GpsInfo implements LocationListener{
        @Override
        public void onLocationChanged(Location location) {
            // Writes the same GlobalVar fields as NetInfo, so whichever provider reports last sets
            // the position stored with the next photo. Example: once the first fix is in, a cached
            // fix five seconds old is ignored.
            if(location != null){
                // 第一次定位或一秒內的定位資料才更新
                if(isFirstLoc||location.getTime()>(new Date().getTime()-1000)) {
                    // Values are kept to six decimals, and the pattern drops the leading zero
                    // below 1. So 25.03301234 becomes "25.033012", and 0.5 becomes ".500000". The
                    // point is a decimal point in any locale, as the map screen parses it.
                    GlobalVar.getInstance().setNowLat(new DecimalFormat(".000000", DecimalFormatSymbols.getInstance(Locale.US)).format(LocationFormat.getLatitude(location)));
                    GlobalVar.getInstance().setNowLng(new DecimalFormat(".000000", DecimalFormatSymbols.getInstance(Locale.US)).format(LocationFormat.getLongitude(location)));
                    isFirstLoc = false;
                }
            }
        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

    }

    /********************************************************************************************************************
     /* NET info
     * */
    private class NetInfo implements LocationListener{
        @Override
        public void onLocationChanged(Location location) {
            // Same rule as GpsInfo, for the network provider.
            if(location != null){
                // 第一次定位或一秒內的定位資料才更新
                if(isFirstLoc||location.getTime()>(new Date().getTime()-1000)){

                    GlobalVar.getInstance().setNowLat(new DecimalFormat(".000000", DecimalFormatSymbols.getInstance(Locale.US)).format(LocationFormat.getLatitude(location)));
                    GlobalVar.getInstance().setNowLng(new DecimalFormat(".000000", DecimalFormatSymbols.getInstance(Locale.US)).format(LocationFormat.getLongitude(location)));
                    isFirstLoc = false;
                }
            }
        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // The home arrow calls exitActivity, and the event still goes to super afterwards.
        switch(item.getItemId()){
            case android.R.id.home:
                exitActivity();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // Checks the record's photo count against 999, then the free space against 300, which the
        // message calls 300MB, before opening the camera. setDraw(false) runs before each alert.
        if (v == placeFloorDetailCamera) {

            if (GlobalVar.getPicConut(recpos) >= 999) {
                placeFloorDetailPlan.setDraw(false);
                ShareTool.alertMessage(this, "照片數量錯誤", "案件照片最多儲存999張，請先刪除不要的照片");

            } else if (ShareTool.getSystemAvailSize() < 300) {
                placeFloorDetailPlan.setDraw(false);
                ShareTool.alertMessage(this, getResources().getString(R.string.msg_title_validation), "裝置剩餘空間不足300MB, 請清理空間後再進行拍照");

            } else {
                tackPicture();
            }
        }
    }


    /**
     * The file is named after the next position, so with three photos it is "4.jpg" in the
     * record's filePath folder. It only lives until the camera result is stamped.
     */
    private void tackPicture() {
        // 存到 App
        tmpFile = new File(filePath + "/" + (picList.size()+1) + ".jpg");
        ShareTool.takePicture(this, tmpFile, TAKE_PIC);
    }

    /**
     * Copies the working list into the plan, puts the plan and record back into GlobalVar's
     * records, then calls GlobalVar.updateRecords. Because the stored list is a copy, later edits
     * to picList do not reach the record before the next save.
     */
    private void saveRecord() {

        beanPlan.put("picList", ShareTool.getDeepCopy(picList));
        ((ArrayList<HashMap<String, Object>>) bean.get("planImg")).set(plnpos, beanPlan);
        GlobalVar.getRecords().set(recpos, bean);
        GlobalVar.updateRecords(PlaceFloorDetailActivity.this, GlobalVar.getRecords().get(recpos));
    }

    /**
     * "imgByte" holds a storage name, decid + "-photo_" + time, not image bytes; writePhoto and
     * readPhotoS use it as the key. The bytes wait in picByte until the mark is done. Lat/lng are
     * copied as they stand now, empty if no fix has come yet.
     */
    private void addPicture(byte[] bytearray) {
        pic = new HashMap<>();

        pic.put("file_type", "U2");
        pic.put("imgByte", decid + "-" + "photo_" + TimeFormat.getTime());
        picByte = bytearray;
        pic.put("photoTime", TimeFormat.getTime());

        pic.put("photoLng", GlobalVar.getInstance().getNowLng());
        pic.put("photoLat", GlobalVar.getInstance().getNowLat());
        pic.put("photoLngOri", "");
        pic.put("photoLatOri", "");
    }



    /********************************************************************************************************************
     /* onActivityResult(int requestCode, int resultCode, Intent dataIntent)
     *
     * TAKE_PIC  : 拍照完成後縮圖、轉正、蓋字並存檔，再開啟標記頁面
     * MARK_PLAN : 標記完成後寫入 Pin 點與照片並儲存紀錄；取消標記則移除該照片
     * */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent dataIntent) {
        super.onActivityResult(requestCode, resultCode, dataIntent);
        try {
            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == TAKE_PIC) {

                    // If stampPhoto returns null, nothing is added and the marking activity is not
                    // opened.
                    byte[] photo = ShareTool.stampPhoto(tmpFile, decid);
                    if (photo != null) {
                        addPicture(photo);
                        picList.add(pic);
                        tmpFile.delete();
                        Intent intent = new Intent(PlaceFloorDetailActivity.this, PlaceFloorDetailPicMarkActivity.class);
                        intent.putExtra("recpos", recpos);
                        intent.putExtra("plnpos", plnpos);
                        // The new entry is always the last one, so its index is size - 1.
                        intent.putExtra("picpos", picList.size() - 1);
                        startActivityForResult(intent, MARK_PLAN);
                    }

                } else if (requestCode == MARK_PLAN){
                    // pic is still the list's last entry, the one the marking activity was opened
                    // for, so it is put back at size - 1.
                    ShareTool.putMark(pic);

                    picList.set(picList.size() - 1, pic);
                    GlobalVar.getInstance().setModify(true);
                    GlobalVar.updateStatusByPhoto(bean);

                    // The bytes are written before saveRecord. If writePhoto throws IOException,
                    // the catch runs and the record is not saved.
                    GlobalVar.writePhoto(PlaceFloorDetailActivity.this, pic.get("imgByte").toString(), picByte);
                    saveRecord();
                }

            } else {

                // A cancelled mark drops the pending entry, and the temp file is already gone. A
                // cancelled camera result changes nothing.
                if (requestCode == MARK_PLAN) {
                    picList.remove(pic);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // the photo could not be written: it is not kept, and the user is told
            ShareTool.alertMessage(this, "照片儲存失敗", "照片無法寫入裝置，請再拍一次");
        }

    }


    /**
     * Tapping a thumbnail opens the picture activity with the same record and plan indexes plus
     * the tapped position.
     */
    private void refreshList() {
        picRVAdapter = new PicRViewAdapter(this, picList);
        picRVAdapter.setOnItemClickLitener(new OnItemClickLitener() {
            @Override
            public void onItemClick(View view, int position) {
                Intent intent = new Intent(PlaceFloorDetailActivity.this, PlaceFloorDetailPicActivity.class);
                intent.putExtra("recpos", recpos);
                intent.putExtra("plnpos", plnpos);
                intent.putExtra("picpos", position);
                startActivity(intent);
            }

        });

        placeFloorDetailRView.setAdapter(picRVAdapter);
    }


    /********************************************************************************************************************
     /* Adapter
     * */
    public class PicRViewAdapter extends RecyclerView.Adapter<NormalTextViewHolder> {
        /**
         * The same list object as the activity's picList, not a copy.
         */
        private ArrayList<HashMap<String, Object>> mPicList;
        private final LayoutInflater mLayoutInflater;
        private final Context mContext;
        private OnItemClickLitener mOnItemClickLitener;

        public PicRViewAdapter(Context context, ArrayList<HashMap<String, Object>> data) {
            mPicList = data;
            mContext = context;
            mLayoutInflater = LayoutInflater.from(context);
        }

        public void setOnItemClickLitener(OnItemClickLitener mOnItemClickLitener) {
            this.mOnItemClickLitener = mOnItemClickLitener;
        }

        @Override
        public NormalTextViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new NormalTextViewHolder(mLayoutInflater.inflate(R.layout.recycleview_floor_pic, parent, false));
        }

        @Override
        public void onBindViewHolder(final NormalTextViewHolder normalTextViewHolder, final int i) {
            // Thumbnails are loaded at 200x200, fit-centred, without animation, and cached on
            // disk. The source is what readPhotoS returns for the entry's storage name.
            RequestOptions RO = new RequestOptions();
            RO.override(200, 200);
            RO.dontAnimate();
            RO.fitCenter();
            RO.diskCacheStrategy(DiskCacheStrategy.ALL);

            Glide.with(mContext)
                    .asBitmap()
                    .load(GlobalVar.readPhotoS(PlaceFloorDetailActivity.this, mPicList.get(i).get("imgByte").toString()))
                    .apply(RO)
                    .into(normalTextViewHolder.floorPicImg);


            // The label is position + 1, the same number drawPins gives the pin.
            normalTextViewHolder.floorPicText.setText(String.valueOf(i + 1));

            //如果设置了回调，则设置点击事件
            if (mOnItemClickLitener != null) {
                normalTextViewHolder.floorPicImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // i is the position at bind time; the notifyDataSetChanged in onResume
                        // rebinds it after the list changes.
                        mOnItemClickLitener.onItemClick(normalTextViewHolder.floorPicImg, i);
                    }
                });
            }

        }

        @Override
        public int getItemCount() {
            // A null list counts as empty, which lets the empty view show.
            return mPicList == null ? 0 : mPicList.size();
        }
    }

    /**
     * Callback for thumbnail taps, with the tapped image view and its list position.
     */
    public interface OnItemClickLitener {
        void onItemClick(View view, int position);
    }

    /**
     * Keeps the label and image views of one thumbnail cell, so binding does not look them up
     * again.
     */
    public static class NormalTextViewHolder extends RecyclerView.ViewHolder {
        TextView floorPicText;
        ImageView floorPicImg;

        NormalTextViewHolder(View view) {
            super(view);
            floorPicText = (TextView) view.findViewById(R.id.floorPicText);
            floorPicImg = (ImageView) view.findViewById(R.id.floorPicImg);

        }
    }

    private void setImageBackground(ImageView im, Bitmap bmp) {
        // The bitmap is set directly on the view, with no scaling or caching.
        im.setImageBitmap(bmp);
    }
}

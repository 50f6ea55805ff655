/*
 * Lets the user mark where a photo was taken on a floor plan image and pick the direction it was
 * shot in. The record, plan and photo are chosen by three indices from the intent extras and
 * looked up in GlobalVar. A saved pin for the photo, if any, is drawn first and seeds GlobalVar.
 * Each confirmed single tap inside the image then moves the pin and stores its coordinates in
 * GlobalVar. The direction dialog opens only once a pin exists, and confirming returns RESULT_OK
 * only when both pin coordinates are non-empty, leaving the pin and direction in GlobalVar.
 */
package com.sellavel.cpamibe.ui.securityCheck;

import android.app.AlertDialog;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.sellavel.cpamibe.R;
import com.sellavel.cpamibe.pubVar.GlobalVar;
import com.sellavel.cpamibe.ui.common.CustomActivity;
import com.sellavel.cpamibe.ui.widget.MapPin;
import com.sellavel.cpamibe.ui.widget.PinView;

import ezek.tool.ShareTool;
import ezek.ui.DarkImageButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class PlaceFloorDetailPicMarkActivity extends CustomActivity implements View.OnClickListener {

    private DarkImageButton markDirection;
    private PinView placeFloorDetailPicMarkPlan;
    String filePath = "";
    HashMap<String, Object> bean;
    HashMap<String, Object> beanPlan;
    HashMap<String, Object> beanPic;
    /**
     * Indices read from the intent extras in initInfo: recpos picks the record, plnpos its plan
     * image, and picpos the photo in the global picture list.
     */
    private int recpos = 0, plnpos = 0, picpos = 0;
    private MapPin mapPin;
    /**
     * The position of each id in this array is the direction type that is stored; for example,
     * tapping direction_5_4 (index 5) stores 5.
     */
    private int[] directionID = new int[]{R.id.direction_1_3, R.id.direction_1_4, R.id.direction_2_5, R.id.direction_3_5, R.id.direction_4_5,
            R.id.direction_5_4, R.id.direction_5_3, R.id.direction_5_2, R.id.direction_4_1, R.id.direction_3_1, R.id.direction_2_1, R.id.direction_1_2};
    private DarkImageButton direction_1_3, direction_1_4, direction_2_5, direction_3_5, direction_4_5, direction_5_4,
            direction_5_3, direction_5_2, direction_4_1, direction_3_1, direction_2_1, direction_1_2;
    /**
     * Built while the button fields are still null, so every slot is null at first; onClick fills
     * the slots with the inflated buttons each time the direction dialog opens.
     */
    private DarkImageButton[] directionCo = new DarkImageButton[]{direction_1_3, direction_1_4, direction_2_5, direction_3_5, direction_4_5, direction_5_4,
            direction_5_3, direction_5_2, direction_4_1, direction_3_1, direction_2_1, direction_1_2};
    private View direction_control;
    private AlertDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place_floor_detail_pic_mark);

        initUI();
        initInfo();
    }

    private void initUI() {
        ActionBar topBar = getSupportActionBar();
        if (topBar != null) {
            topBar.setHomeButtonEnabled(true);
            topBar.setDisplayHomeAsUpEnabled(true);
        }

        markDirection = (DarkImageButton) findViewById(R.id.markDirection);
        markDirection.setOnClickListener(this);
        placeFloorDetailPicMarkPlan = (PinView) findViewById(R.id.placeFloorDetailPicMarkPlan);

        // Double taps return true, so onTouch reports those events as handled and they are not
        // passed on to the plan view's own touch handling.
        final GestureDetector tapDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {

            public boolean onDoubleTap(MotionEvent e) {
                return true;
            }

            public boolean onDoubleTapEvent(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Taps before the plan image has loaded only show an alert.
                if (placeFloorDetailPicMarkPlan.isReady()) {
                    PointF sCoord = placeFloorDetailPicMarkPlan.viewToSourceCoord(e.getX(), e.getY());
                    // Source coordinates are truncated to int before the range check. With a
                    // source width of 1000, x = 1000.4 becomes 1000 and is rejected, while x =
                    // -0.5 becomes 0 and is accepted.
                    if ((int) sCoord.x >= 0 && (int) sCoord.x < placeFloorDetailPicMarkPlan.getSWidth() && (int) sCoord.y >= 0 && (int) sCoord.y < placeFloorDetailPicMarkPlan.getSHeight()) {
                        // The pin label is picpos + 1, so the first photo is shown as 1. The
                        // direction comes from the current mapPin, or from GlobalVar while there is
                        // none. A photo's saved pin stays drawn beside the new one (SHOW_ALL); a new
                        // photo has no saved pin (NO_LAST).
                        placeFloorDetailPicMarkPlan.setPin(sCoord, picpos + 1, beanPic.get("photoXpt") != null ? PinView.SHOW_ALL : PinView.NO_LAST, mapPin);
                        // Stored as whole-number strings; isValid and the direction button only
                        // test that these strings are non-empty.
                        GlobalVar.getInstance().setPinX(String.valueOf((int) sCoord.x));
                        GlobalVar.getInstance().setPinY(String.valueOf((int) sCoord.y));
                    } else {
                        ShareTool.alertMessage(PlaceFloorDetailPicMarkActivity.this, getResources().getString(R.string.msg_title_validation), "您標示的位置不在圖面內，請再試一次");
                    }
                } else {
                    ShareTool.alertMessage(PlaceFloorDetailPicMarkActivity.this, getResources().getString(R.string.msg_title_validation), "無法載入圖片，請再試一次");
                }
                return true;
            }


        });

        placeFloorDetailPicMarkPlan.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return tapDetector.onTouchEvent(event);
            }
        });


    }

    private void initInfo() {
        // getExtras() must be non-null here, because the three indices are read from it directly.
        recpos = this.getIntent().getExtras().getInt("recpos");
        plnpos = this.getIntent().getExtras().getInt("plnpos");
        picpos = this.getIntent().getExtras().getInt("picpos");
        bean = (HashMap<String, Object>) GlobalVar.getRecords().get(recpos);
        // The record's "planImg" value must be a list of maps, and plnpos must be within it.
        beanPlan = ((ArrayList<HashMap<String, Object>>) bean.get("planImg")).get(plnpos);
        beanPic = GlobalVar.getInstance().getgPicList().get(picpos);
        //圖片路徑
        filePath = bean.get("filePath").toString();
        // The plan image path is the record's folder, then "/", then the plan's file name.
        placeFloorDetailPicMarkPlan.setImage(ImageSource.uri(filePath + "/" + beanPlan.get("file_name")));

        //place pin
        if (beanPic.get("photoXpt") != null && beanPic.get("photoYpt") != null) {
            mapPin = new MapPin(Float.parseFloat(beanPic.get("photoXpt").toString()), Float.parseFloat(beanPic.get("photoYpt").toString()), picpos + 1, (Integer) beanPic.get("photoDType"));
            // ONLY_LAST draws just the saved pin.
            placeFloorDetailPicMarkPlan.setPin(mapPin.getPoint(), picpos + 1, PinView.ONLY_LAST, mapPin);
            // GlobalVar is seeded with the saved values, so confirming passes isValid even without
            // a new tap.
            GlobalVar.getInstance().setPinX(beanPic.get("photoXpt").toString());
            GlobalVar.getInstance().setPinY(beanPic.get("photoYpt").toString());
            GlobalVar.getInstance().setDirectionType((Integer) beanPic.get("photoDType"));
        } else {
            // A new photo has no pin yet: nothing is drawn until the first tap.
            GlobalVar.getInstance().setPinX("");
            GlobalVar.getInstance().setPinY("");
            // Direction 0 is the index of direction_1_3 in directionID.
            GlobalVar.getInstance().setDirectionType(0);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_place_floor_detail_mark, menu);
        return true;
    }

    /**
     * True only when both stored pin coordinates are non-empty.
     */
    private boolean isValid() {
        boolean result = false;

        if (!GlobalVar.getInstance().getPinX().isEmpty() && !GlobalVar.getInstance().getPinY().isEmpty()) {
            result = true;
        }

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                exitActivity();
                break;
            case R.id.placeFloorDetailMarkConfirm:
                // On failure the switch breaks without setting a result, so the screen stays open.
                if (!isValid()) {
                    ShareTool.alertMessage(this, getString(R.string.msg_title_validation), getString(R.string.msg_no_pic_position));
                    break;
                }
                // The caller's own intent is returned unchanged; the pin and direction remain in
                // GlobalVar.
                setResult(RESULT_OK, getIntent());
                exitActivity();
                break;
        }

        // super is called for every item, including after exitActivity.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // This listener serves markDirection and, once the dialog is built, the twelve direction
        // buttons.
        if (v == markDirection) {
            // A direction can only be chosen after a pin exists.
            if (!GlobalVar.getInstance().getPinX().isEmpty() && !GlobalVar.getInstance().getPinY().isEmpty()) {
                // The layout is inflated again on each open, so directionCo is refilled and the
                // listeners are set again on the new buttons.
                direction_control = LayoutInflater.from(this).inflate(R.layout.direction_control, null);
                for (int k = 0; k < directionID.length; k++) {
                    directionCo[k] = (DarkImageButton) direction_control.findViewById(directionID[k]);
                    directionCo[k].setOnClickListener(this);
                }

                // Not cancelable, so the dialog closes only when a direction button is tapped.
                mDialog = new AlertDialog.Builder(this)
                        .setView(direction_control)
                        .setCancelable(false)
                        .setTitle("請選擇拍照方向")
                        .show();
            } else {
                ShareTool.alertMessage(this, getString(R.string.msg_title_validation), getString(R.string.msg_no_pic_position));
            }
        } else {
            // directionCo follows the order of directionID, so this index is the direction type.
            int position = Arrays.asList(directionCo).indexOf(v);
            GlobalVar.getInstance().setDirectionType(position);

            // The pin is rebuilt from the stored coordinates with the newly chosen direction,
            // drawn beside the saved pin if the photo has one.
            mapPin = new MapPin(Float.parseFloat(GlobalVar.getInstance().getPinX()), Float.parseFloat(GlobalVar.getInstance().getPinY()), picpos + 1, GlobalVar.getInstance().getDirectionType());
            placeFloorDetailPicMarkPlan.setPin(mapPin.getPoint(), picpos + 1, beanPic.get("photoXpt") != null ? PinView.SHOW_ALL : PinView.NO_LAST, mapPin);
            // The reference is cleared so that the next open builds a new dialog.
            mDialog.cancel();
            mDialog = null;
        }
    }
}

/*
 * Drives the plan-photo flow under Robolectric and checks the result both on screen and in the
 * record file that GlobalVar writes. The camera is faked by writing a JPEG to the path the plan
 * screen expects and sending back RESULT_OK. The mark screen is driven with real touch events in
 * plan-image coordinates, and each result is handed back to the screen that started it, which is
 * then resumed. The two tests share one path: openPlan, then takePhoto, then mark. They also share
 * GlobalVar's first record and its first plan's picList, which is read back from disk through
 * stored and savedPics.
 */
package com.sellavel.cpamibe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.sellavel.cpamibe.pubVar.GlobalVar;
import com.sellavel.cpamibe.ui.common.ViewPicActivity;
import com.sellavel.cpamibe.ui.securityCheck.PlaceActivity;
import com.sellavel.cpamibe.ui.securityCheck.PlaceFloorActivity;
import com.sellavel.cpamibe.ui.securityCheck.PlaceFloorDetailActivity;
import com.sellavel.cpamibe.ui.securityCheck.PlaceFloorDetailPicActivity;
import com.sellavel.cpamibe.ui.securityCheck.PlaceFloorDetailPicMarkActivity;
import com.sellavel.cpamibe.ui.securityCheck.PlaceFloorMapActivity;
import com.sellavel.cpamibe.ui.widget.MultiPinView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** Plan photos, marking them on the plan, the photo screen and the map. */
@RunWith(RobolectricTestRunner.class)
public class PlaceFloorDetailTest extends AppTestBase {

    /** Counts the bitmaps drawn at a point: the pins and their arrows, not the plan's tiles. */
    static class PinCanvas extends Canvas {
        /**
         * Only this float-position overload of drawBitmap is counted; every other draw call goes
         * to Canvas unchanged.
         */
        int pins;
        /**
         * The 400x400 bitmap only gives the canvas a target, since the overridden call never draws
         * into it.
         */
        PinCanvas() { super(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)); }
        @Override public void drawBitmap(Bitmap b, float left, float top, Paint p) { pins++; }
    }

    /** Draws the plan until it has loaded; returns the pins and arrows drawn. */
    static int ready(SubsamplingScaleImageView v) throws Exception {
        // One canvas spans every pass, so the count includes each draw up to and including the
        // first one after which the view is ready. If the view is already ready on entry, nothing
        // is drawn and 0 is returned.
        PinCanvas c = new PinCanvas();
        // At most 50 passes, each with a 20 ms sleep, which bounds the wait at roughly one second
        // plus looper work.
        for (int i = 0; i < 50 && !v.isReady(); i++) {
            // Runs the main-thread tasks that the view's loading has posted before the next draw.
            shadowOf(Looper.getMainLooper()).idle();
            v.draw(c);
            // Gives background image decoding real time to progress between passes.
            Thread.sleep(20);
        }
        assertTrue(v.isReady());
        return c.pins;
    }

    /**
     * Each test here scans a single case, so the first record is that case.
     */
    static Map<String, Object> record() {
        return GlobalVar.getRecords().get(0);
    }

    /** The record as written to its file. */
    static Map<?, ?> stored() {
        // Rebuilds the record file's path as the records directory + "/DATA_" + scanTime + "_" +
        // decid. Mode 0 is MODE_PRIVATE. Reading the file back checks what was persisted, not only
        // the in-memory list.
        return GlobalVar.readSingleFile(RuntimeEnvironment.getApplication().getDir(GlobalVar.getRecordsDirPath(), 0)
                + "/DATA_" + record().get("scanTime") + "_" + record().get("decid"));
    }

    /** The first plan's photos as written to the record's file. */
    @SuppressWarnings("unchecked")
    static ArrayList<HashMap<String, Object>> savedPics() {
        // planImg is a list of plans; index 0 is the plan that openPlan opens.
        return (ArrayList<HashMap<String, Object>>) ((ArrayList<HashMap<String, Object>>) stored().get("planImg")).get(0).get("picList");
    }

    /** A scanned case's first plan, opened from the case screen. */
    PlaceFloorDetailActivity openPlan() throws Exception {
        // Gives the shadowed data directory 1,000,000 blocks, 500,000 of them free and available,
        // so any free-space query on it finds room.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 500000, 500000);
        PlaceActivity place = openPlaces();
        scanCase(place, "1130001");
        PlaceActivityTest.row(place, 0).findViewById(R.id.placeBlock).performClick();
        PlaceFloorActivity floor = next(place, PlaceFloorActivity.class);
        ((ListView) floor.findViewById(R.id.placeFloorListView)).performItemClick(null, 0, 0);
        return next(floor, PlaceFloorDetailActivity.class);
    }

    /** The camera button, the camera app writing a JPEG where the screen asked: the mark screen. */
    static PlaceFloorDetailPicMarkActivity takePhoto(PlaceFloorDetailActivity plan) throws Exception {
        // The camera button starts an activity for a result; its intent is needed later to send
        // that result back.
        plan.findViewById(R.id.placeFloorDetailCamera).performClick();
        Intent camera = shadowOf(plan).getNextStartedActivityForResult().intent;
        // Names the file as picture count + 1, so the first photo is 1.jpg in the record's
        // filePath. It must exist before the result arrives, because the returned data is null.
        try (FileOutputStream out = new FileOutputStream(record().get("filePath") + "/" + (GlobalVar.getInstance().getgPicList().size() + 1) + ".jpg")) {
            Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // A null data Intent means the screen has to use the path it chose itself.
        shadowOf(plan).receiveResult(camera, Activity.RESULT_OK, null);
        return next(plan, PlaceFloorDetailPicMarkActivity.class);
    }

    /** A tap on the plan at a point of the plan image. */
    static void tap(PlaceFloorDetailPicMarkActivity mark, float x, float y) throws Exception {
        SubsamplingScaleImageView v = mark.findViewById(R.id.placeFloorDetailPicMarkPlan);
        // The view must be ready before sourceToViewCoord can map plan-image points to screen
        // points.
        ready(v);
        PointF p = v.sourceToViewCoord(x, y);
        // A down and an up at the same point, 50 ms apart, make a single tap.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
        // Advances the main looper by 300 ms so delayed gesture callbacks, such as a confirmed
        // single tap, get to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** A tap inside the plan, a direction button, confirm; the result handed back to `from`. */
    static void mark(Activity from, PlaceFloorDetailPicMarkActivity mark, float x, float y, int direction) throws Exception {
        tap(mark, x, y);
        // Opens the direction dialog; the given id selects one of its options.
        mark.findViewById(R.id.markDirection).performClick();
        latestDialog().findViewById(direction).performClick();
        // Confirming is only accepted after a valid tap, as the first test shows.
        shadowOf(mark).clickMenuItem(R.id.placeFloorDetailMarkConfirm);
        assertTrue(mark.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(mark).getResultCode());
        // The mark screen's own intent stands in as the request; the result itself is not
        // inspected.
        shadowOf(from).receiveResult(mark.getIntent(), Activity.RESULT_OK, null);
        // Resuming lets the receiving screen refresh its list and pins.
        resume(from);
    }

    @Test
    public void photoIsTakenMarkedAndStoredOrDroppedOnCancel() throws Exception {
        PlaceFloorDetailActivity plan = openPlan();
        RecyclerView strip = plan.findViewById(R.id.placeFloorDetailRView);
        // With no photos yet, the empty view is shown in place of the strip.
        assertEquals(View.VISIBLE, plan.findViewById(R.id.placeFloorDetailRVEmptyView).getVisibility());
        // a GPS fix on a device whose locale writes a decimal comma
        Locale locale = Locale.getDefault();
        // The German locale writes decimals with a comma. The fix is delivered under it, and the
        // stored latitude must still come out with a point.
        Locale.setDefault(Locale.GERMANY);
        try {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(25.03301234);
            fix.setLongitude(121.5);
            fix.setTime(System.currentTimeMillis());
            shadowOf((LocationManager) plan.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
            // Delivers the simulated fix to the location listeners the plan screen registered.
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            Locale.setDefault(locale);
        }

        PlaceFloorDetailPicMarkActivity mark = takePhoto(plan);
        // Confirming before any tap brings up a prompt to mark the position first, and the screen
        // stays open.
        shadowOf(mark).clickMenuItem(R.id.placeFloorDetailMarkConfirm);
        assertEquals("請先點選平面圖標示拍照位置", dialogMessage());
        assertFalse(mark.isFinishing());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Source x 410 lies outside the plan image, so the tap is refused and no pin X is kept.
        tap(mark, 410, 150);
        assertEquals("您標示的位置不在圖面內，請再試一次", dialogMessage());
        assertEquals("", GlobalVar.getInstance().getPinX());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        mark(plan, mark, 200.6f, 100, R.id.direction_3_5);

        HashMap<String, Object> pic = savedPics().get(0);
        // 200.6 is stored as "200", so the fraction is cut off rather than rounded to 201.
        assertEquals("200", pic.get("photoXpt"));
        assertEquals("100", pic.get("photoYpt"));
        // The arrow's second point sits 10 source px right of the pin (200 → 210), and
        // direction_3_5 is saved as type 3.
        assertEquals("210", pic.get("photoXpt2"));
        assertEquals(3, pic.get("photoDType"));
        // 25.03301234 becomes "25.033012": six decimals with a point, even though the locale was
        // German at the fix.
        assertEquals("25.033012", pic.get("photoLat"));
        byte[] jpeg = GlobalVar.readPhotoS(plan, pic.get("imgByte").toString());
        // FF D8 is the JPEG start-of-image marker, so the stored photo is a real JPEG.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        assertEquals("1", stored().get("status"));
        assertEquals(1, strip.getAdapter().getItemCount());
        assertEquals(View.GONE, plan.findViewById(R.id.placeFloorDetailRVEmptyView).getVisibility());
        // the pin and its arrow on the plan
        MultiPinView pins = plan.findViewById(R.id.placeFloorDetailPlan);
        // 2 counts one pin bitmap and one arrow bitmap.
        assertEquals(2, ready(pins));
        // The pin's own point hits pin id 0, while a point off the view gives -1.
        assertEquals(0, pins.getPinIdByPoint(pins.sourceToViewCoord(200, 100)));
        assertEquals(-1, pins.getPinIdByPoint(new PointF(-100, -100)));

        mark = takePhoto(plan);
        // A cancelled mark result must leave the list, the strip and the saved file at one photo.
        shadowOf(plan).receiveResult(mark.getIntent(), Activity.RESULT_CANCELED, null);
        resume(plan);
        assertEquals(1, GlobalVar.getInstance().getgPicList().size());
        assertEquals(1, strip.getAdapter().getItemCount());
        assertEquals(1, savedPics().size());
    }

    @Test
    public void photoScreenMarksAgainSetsLocationAndDeletes() throws Exception {
        PlaceFloorDetailActivity plan = openPlan();
        // Direction_1_3 is used only to get a first saved mark at (10, 10).
        mark(plan, takePhoto(plan), 10, 10, R.id.direction_1_3);
        RecyclerView strip = plan.findViewById(R.id.placeFloorDetailRView);
        // Clicking the thumbnail in the strip opens the single-photo screen.
        strip.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.floorPicImg).performClick();
        PlaceFloorDetailPicActivity pic = next(plan, PlaceFloorDetailPicActivity.class);
        assertNotNull(((ImageView) pic.findViewById(R.id.placeFloorDetailPicPhoto)).getDrawable());
        // Tapping the photo opens the full-size viewer.
        pic.findViewById(R.id.placeFloorDetailPicPhoto).performClick();
        next(pic, ViewPicActivity.class);

        shadowOf(pic).clickMenuItem(R.id.placeFloorDetailPicMark);
        PlaceFloorDetailPicMarkActivity mark = next(pic, PlaceFloorDetailPicMarkActivity.class);
        // Re-marking preloads the saved pin, so its X shows as "10".
        assertEquals("10", GlobalVar.getInstance().getPinX());
        // the saved pin and the new one, each with its arrow, after a tap and after a direction
        View plane = mark.findViewById(R.id.placeFloorDetailPicMarkPlan);
        tap(mark, 20, 30);
        // A fresh canvas counts just this one draw.
        PinCanvas drawn = new PinCanvas();
        plane.draw(drawn);
        assertEquals(4, drawn.pins);
        mark(pic, mark, 20, 30, R.id.direction_5_3);
        plane.draw(drawn = new PinCanvas());
        // After confirming, the mark view still draws 4 bitmaps, matching the count taken before.
        assertEquals(4, drawn.pins);
        HashMap<String, Object> saved = savedPics().get(0);
        assertEquals("20", saved.get("photoXpt"));
        // Y 30 gives Ypt2 40: the second point is 10 px away, as X was in the first test.
        assertEquals("40", saved.get("photoYpt2"));
        // Direction_5_3 is saved as type 6.
        assertEquals(6, saved.get("photoDType"));

        // no location taken: the map opens wide (zoom 7) on its default place; the marker dragged 100 px right, 50 down
        shadowOf(pic).clickMenuItem(R.id.placeFloorDetailPicLocation);
        PlaceFloorMapActivity map = next(pic, PlaceFloorMapActivity.class);
        View mv = map.findViewById(R.id.placeFloorMapView);
        // The drag starts at the centre of the map view.
        float x = mv.getWidth() / 2f, y = mv.getHeight() / 2f;
        mv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        mv.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, x + 50, y + 20, 0));
        // The up event lands 100 px right and 50 px down of the down event, with one move event in
        // between.
        mv.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, x + 100, y + 50, 0));
        shadowOf(map).clickMenuItem(R.id.placeFloorMapConfirm);
        assertTrue(map.isFinishing());
        // Passes the map's own result code back to the photo screen, so whatever the map set is
        // what gets applied.
        shadowOf(pic).receiveResult(map.getIntent(), shadowOf(map).getResultCode(), null);
        saved = savedPics().get(0);
        // Both values keep exactly six decimals, trailing zero included.
        assertEquals("23.354370", saved.get("photoLat"));
        assertEquals("122.178002", saved.get("photoLng"));

        // The image name is read before the delete, because the delete removes the entry that
        // holds it.
        String img = saved.get("imgByte").toString();
        shadowOf(pic).clickMenuItem(R.id.placeFloorDetailPicDelete);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(pic.isFinishing());
        // Deleting also removes the JPEG from the app's files directory.
        assertFalse(new File(pic.getFilesDir(), img).exists());
        assertEquals(0, savedPics().size());
        // The plan screen only shows the removal after it is resumed.
        resume(plan);
        assertEquals(0, strip.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, plan.findViewById(R.id.placeFloorDetailRVEmptyView).getVisibility());
    }
}

/*
 * Tests PlaceFloorActivity, the screen of one case, opened from the first row of the case list
 * after case 1130001 is scanned. The main test follows that case from its photo, through
 * finishing, to the upload list, and checks the record status 0, 1 and 2 along the way. The other
 * test checks that finishing without the photo is refused. Rows are built straight from each
 * list's adapter rather than laid out, which is enough for the clicks made here.
 */
package com.sellavel.cpamibe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sellavel.cpamibe.pubVar.GlobalVar;
import com.sellavel.cpamibe.ui.common.ViewPicActivity;
import com.sellavel.cpamibe.ui.recordUpload.UploadPlaceActivity;
import com.sellavel.cpamibe.ui.securityCheck.PlaceActivity;
import com.sellavel.cpamibe.ui.securityCheck.PlaceFloorActivity;
import com.sellavel.cpamibe.ui.securityCheck.PlaceFloorDetailActivity;

import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The case screen, opened from the case list. */
@RunWith(RobolectricTestRunner.class)
public class PlaceFloorActivityTest extends AppTestBase {

    /**
     * getView with no recycled view builds a fresh, detached row for pos; it is not the view the
     * list shows.
     */
    private static View row(Activity act, int list, int pos) {
        ListView lv = act.findViewById(list);
        return lv.getAdapter().getView(pos, null, lv);
    }

    /** The case list's first case, opened by a tap on its row. */
    private static PlaceFloorActivity openCase(PlaceActivity place) throws Exception {
        scanCase(place, "1130001");
        row(place, R.id.placeListView, 0).findViewById(R.id.placeBlock).performClick();
        return next(place, PlaceFloorActivity.class);
    }

    @Test
    public void casePhotoThenFinishMovesTheCaseToTheUploadList() throws Exception {
        // Started by hand rather than through openPlaces, so the main screen stays at hand for the
        // upload list at the end.
        MainActivity main = startMain();
        main.findViewById(R.id.mainTakePic).performClick();
        PlaceActivity place = next(main, PlaceActivity.class);
        PlaceFloorActivity floor = openCase(place);
        Map rec = GlobalVar.getRecords().get(0);
        assertEquals("1130001", ((TextView) floor.findViewById(R.id.placeFloorNumber)).getText().toString());
        // There is no photo yet, so the photo view is hidden.
        assertEquals(View.GONE, floor.findViewById(R.id.placeFloorPhoto).getVisibility());

        // the camera app writes its photo where the screen asked, then answers OK
        floor.findViewById(R.id.placeFloorCamera).performClick();
        Intent camera = shadowOf(floor).getNextStartedActivityForResult().intent;
        // A blank 400 by 300 JPEG is enough for the screen to load a picture from it.
        try (FileOutputStream out = new FileOutputStream(rec.get("filePath") + "/photo_1_1.jpg")) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The data is null: the camera answers only with OK, and the photo is already on disk.
        shadowOf(floor).receiveResult(camera, Activity.RESULT_OK, null);
        assertNotNull(GlobalVar.readPhotoS(floor, rec.get("photo_1_1").toString()));
        // Taking the case photo moves the status from 0 to 1.
        assertEquals("1", rec.get("status"));
        ImageView photo = floor.findViewById(R.id.placeFloorPhoto);
        assertEquals(View.VISIBLE, photo.getVisibility());
        assertNotNull(photo.getDrawable());

        photo.performClick();
        ViewPicActivity view = next(floor, ViewPicActivity.class);
        assertEquals(1, view.getIntent().getIntExtra("type", -1));

        ListView plans = floor.findViewById(R.id.placeFloorListView);
        assertEquals(2, plans.getAdapter().getCount());
        // Clicks the second plan with position and id both 1; the detail screen then receives
        // plnpos 1.
        plans.performItemClick(row(floor, R.id.placeFloorListView, 1), 1, 1);
        Intent plan = shadowOf(floor).getNextStartedActivity();
        assertEquals(PlaceFloorDetailActivity.class.getName(), plan.getComponent().getClassName());
        assertEquals(1, plan.getIntExtra("plnpos", -1));

        shadowOf(floor).clickMenuItem(R.id.placeFloorFinish);
        // Finishing closes the screen. Reading the records file back shows that status 2 was
        // written.
        assertTrue(floor.isFinishing());
        GlobalVar.readRecords(place);
        assertEquals("2", GlobalVar.getRecords().get(0).get("status"));
        resume(place);
        // After resuming, the case list leaves out the finished case.
        assertEquals(0, ((ListView) place.findViewById(R.id.placeListView)).getAdapter().getCount());

        main.findViewById(R.id.mainSendRec).performClick();
        UploadPlaceActivity upload = next(main, UploadPlaceActivity.class);
        // The upload list fills its adapter in the background, so the test waits until it is set.
        waitFor(() -> ((ListView) upload.findViewById(R.id.uploadPlaceListView)).getAdapter() != null);
        View sent = row(upload, R.id.uploadPlaceListView, 0);
        assertEquals("待傳", ((TextView) sent.findViewById(R.id.uploadPlaceStatus)).getText().toString());
        assertEquals("1130001", ((TextView) sent.findViewById(R.id.uploadPlaceNumber)).getText().toString());
    }

    @Test
    public void finishWithoutCasePhotoAsksForIt() throws Exception {
        PlaceFloorActivity floor = openCase(openPlaces());
        shadowOf(floor).clickMenuItem(R.id.placeFloorFinish);
        // Finishing without a case photo shows a message and changes neither the status nor the
        // screen.
        assertEquals("請先拍攝案件照片", dialogMessage());
        assertEquals("0", GlobalVar.getRecords().get(0).get("status"));
        assertFalse(floor.isFinishing());
    }
}

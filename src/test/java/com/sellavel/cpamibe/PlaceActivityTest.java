/*
 * Exercises PlaceActivity, the case list, reached from the main screen. The tests cover adding a
 * case by a scanned QR code, the errors for a repeated or unknown code, deleting a case by swiping
 * its row left, and the limits on the QR menu. row lays the list out at a fixed phone size so that
 * its row views exist. swipeLeft feeds that list a raw touch sequence at one row's height.
 */
package com.sellavel.cpamibe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sellavel.cpamibe.pubVar.GlobalVar;
import com.sellavel.cpamibe.ui.securityCheck.PlaceActivity;
import com.sellavel.cpamibe.ui.securityCheck.PlaceFloorActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The case list and downloading a case by its QR code. */
@RunWith(RobolectricTestRunner.class)
public class PlaceActivityTest extends AppTestBase {

    /**
     * Measuring and laying out at exactly 1080 by 1920 makes the ListView build its rows.
     * getChildAt counts visible children, so position matches the adapter position only while the
     * list is scrolled to the top.
     */
    static View row(PlaceActivity place, int position) {
        ListView list = place.findViewById(R.id.placeListView);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(position);
    }

    /**
     * One gesture at the row's vertical middle: down at x 900, twelve moves from 850 to 300 in
     * steps of 50, then up at 300, 600 pixels to the left in all.
     */
    private static void swipeLeft(ListView list, View row) {
        long t = SystemClock.uptimeMillis();
        float y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 900, y, 0));
        for (int x = 850; x >= 300; x -= 50) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 300, y, 0));
    }

    @Test
    public void scannedCaseArrivesWithItsPlansAndOpens() throws Exception {
        PlaceActivity place = openPlaces();
        // Before any scan the list is empty, so the empty view shows.
        assertEquals(View.VISIBLE, place.findViewById(R.id.placeListViewEmptyView).getVisibility());
        scanCase(place, "1130001");

        Map record = GlobalVar.getRecords().get(0);
        assertEquals("1130001", record.get("decid"));
        // A freshly downloaded case has status 0, which its row shows as the not-yet-worked label
        // checked below.
        assertEquals("0", record.get("status"));
        ArrayList<HashMap<String, Object>> plans = (ArrayList<HashMap<String, Object>>) record.get("planImg");
        assertEquals(2, plans.size());
        for (HashMap<String, Object> plan : plans) {
            // Each plan image named in the record must be a non-empty file in the case's folder.
            assertTrue(new File(record.get("filePath").toString(), plan.get("file_name").toString()).length() > 0);
        }
        View row = row(place, 0);
        assertEquals("1130001", ((TextView) row.findViewById(R.id.placeNumber)).getText().toString());
        assertEquals("尚未作業", ((TextView) row.findViewById(R.id.placeStatus)).getText().toString());
        // A dialog was shown during the scan, and it must be closed by now.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // the record was written: a new start reads it back from its file
        GlobalVar.getRecords().clear();
        GlobalVar.readRecords(place);
        assertEquals("1130001", GlobalVar.getRecords().get(0).get("decid"));

        row.findViewById(R.id.placeBlock).performClick();
        Intent open = shadowOf(place).getNextStartedActivity();
        assertEquals(PlaceFloorActivity.class.getName(), open.getComponent().getClassName());
        // The opened case is identified by its index in the record list, 0 here, together with its
        // status string.
        assertEquals(0, open.getIntExtra("recpos", -1));
        assertEquals("0", open.getStringExtra("proType"));
    }

    @Test
    public void badScansLeaveAnErrorShownOnce() throws Exception {
        PlaceActivity place = openPlaces();
        scanCase(place, "1130002");
        // The second scan of the same code is refused with the dialog whose title is checked next.
        scanCase(place, "1130002");
        assertEquals("案件已存在", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // After dismissing the error, resuming the list must not show it again.
        resume(place);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        scanCase(place, "9999999");
        assertEquals("查無此案件", dialogMessage());
        // Neither the duplicate nor the unknown code added a record.
        assertEquals(1, GlobalVar.getRecords().size());
    }

    @Test
    public void swipedRowDeletesTheCaseAndItsFiles() throws Exception {
        PlaceActivity place = openPlaces();
        scanCase(place, "1130002");
        File folder = new File(GlobalVar.getRecords().get(0).get("filePath").toString());
        ListView list = place.findViewById(R.id.placeListView);
        View row = row(place, 0);
        swipeLeft(list, row);
        // The swipe moved the row's second child, its front, to the left. SettingsManager gives no
        // animation time, so the move shows at once.
        assertTrue(((ViewGroup) row).getChildAt(1).getTranslationX() < 0);

        row.findViewById(R.id.placeDelete).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, GlobalVar.getRecords().size());
        // Deleting removes the case's folder and everything in the records directory, and the
        // empty view comes back.
        assertFalse(folder.exists());
        assertEquals(0, place.getDir("records_dir", Context.MODE_PRIVATE).list().length);
        assertEquals(View.VISIBLE, place.findViewById(R.id.placeListViewEmptyView).getVisibility());
    }

    @Test
    public void uploadLinkAndQrMenuLimits() throws Exception {
        PlaceActivity place = openPlaces();
        place.findViewById(R.id.uploadLink).performClick();
        Intent browser = shadowOf(place).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The upload link opens the server's web/upload page in a browser.
        assertEquals(place.getString(R.string.ip_test_srv) + "web/upload", browser.getDataString());

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no network, the QR menu shows a dialog and starts no scanner.
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(place).clickMenuItem(R.id.placeQR);
        assertEquals("無法使用網路", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(shadowOf(place).getNextStartedActivity());

        shadowOf(cm).setActiveNetworkInfo(online);
        // With 50 records stored, the QR menu refuses with the over-limit title and starts
        // nothing.
        for (int i = 0; i < 50; i++) GlobalVar.putRecord(new HashMap());
        shadowOf(place).clickMenuItem(R.id.placeQR);
        assertEquals(place.getString(R.string.msg_title_over_records_limit), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(shadowOf(place).getNextStartedActivity());
    }
}

/*
 * Starts the app from its main screen, scans cases, rewrites each one as a finished check with
 * fake photos, then drives the upload screen. It covers row states and links, sending selected
 * cases, a case the server side cannot find, closed cases, batch and single deletes, and the push
 * token. Sent data is checked by reading what lands under the inherited store directory: one
 * folder per decid, holding fields.properties and the JPEG files. The photos map keeps every
 * written JPEG's exact bytes for byte-for-byte checks, and main is kept so openUpload can start
 * from it.
 */
package com.sellavel.cpamibe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.sellavel.cpamibe.pubVar.GlobalVar;
import com.sellavel.cpamibe.ui.recordUpload.UploadPlaceActivity;
import com.sellavel.cpamibe.ui.securityCheck.PlaceActivity;
import com.sellavel.cpamibe.ui.securityCheck.PlaceFloorActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import ezek.fcm.EzekFirebaseInstanceIDService;

/** The upload list, sending, batch delete and the push token, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class UploadPlaceTest extends AppTestBase {

    /**
     * Maps each photo's name to the exact bytes written for it, so sent files can be compared with
     * assertArrayEquals.
     */
    private final Map<String, byte[]> photos = new HashMap<>();
    private MainActivity main;

    /** Scans the cases on the case list and leaves each one as a finished check (status 2). */
    private void finishedCases(String... decids) throws Exception {
        // The check screen is opened from the main screen, which is kept for later navigation.
        main = startMain();
        main.findViewById(R.id.mainTakePic).performClick();
        PlaceActivity place = next(main, PlaceActivity.class);
        for (String decid : decids) scanCase(place, decid);
        for (String decid : decids) {
            HashMap<String, Object> bean = record(decid);
            // Stores the photo under "decid-photo_1_1" and keeps that name as the bean's photo_1_1
            // value.
            bean.put("photo_1_1", storePhoto(place, decid + "-photo_1_1"));
            // the pictures go on the last plan; an earlier plan's were all deleted, which leaves an empty picList
            ArrayList<HashMap<String, Object>> plans = (ArrayList<HashMap<String, Object>>) bean.get("planImg");
            ArrayList<HashMap<String, Object>> picList = new ArrayList<>();
            // Builds one picture per plan, numbered from 1. Its string fields are key + i, for
            // example "photoXpt1", and its photoDType is i + 2, so picture 1 gets type 3.
            for (int i = 1; i <= plans.size(); i++) {
                HashMap<String, Object> pic = new HashMap<>();
                pic.put("file_type", "U2");
                pic.put("imgByte", storePhoto(place, decid + "-photo_" + i));
                for (String key : new String[]{"photoTime", "photoLat", "photoLng", "photoLatOri", "photoLngOri",
                        "photoXpt", "photoYpt", "photoXpt2", "photoYpt2"}) pic.put(key, key + i);
                pic.put("photoDType", i + 2);
                picList.add(pic);
            }
            for (HashMap<String, Object> plan : plans) plan.put("picList", new ArrayList<HashMap<String, Object>>());
            plans.get(plans.size() - 1).put("picList", picList);
            // Status "2" marks the check as finished. updateRecords then persists the changed
            // bean.
            bean.put("status", "2");
            GlobalVar.updateRecords(place, bean);
        }
    }

    private String storePhoto(Activity act, String name) {
        // The width grows with the map's size, 10, 11, 12 and so on, so every encoded photo
        // differs and a photo sent under the wrong name would not match.
        Bitmap bitmap = Bitmap.createBitmap(10 + photos.size(), 10, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        photos.put(name, out.toByteArray());
        // The same bytes go both to the map and to app storage, under the name that is returned.
        GlobalVar.writePhoto(act, name, out.toByteArray());
        return name;
    }

    private static HashMap<String, Object> record(String decid) {
        // A linear scan over GlobalVar's records; it returns null when no record has that decid.
        for (Map r : GlobalVar.getRecords()) if (r.get("decid").equals(decid)) return (HashMap<String, Object>) r;
        return null;
    }

    /** The main screen's send button, the case states fetched. */
    private UploadPlaceActivity openUpload() throws Exception {
        main.findViewById(R.id.mainSendRec).performClick();
        UploadPlaceActivity up = next(main, UploadPlaceActivity.class);
        // Waits until the latest dialog is no longer showing before the list is read.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        return up;
    }

    private static View row(Activity up, String decid) {
        ListView list = up.findViewById(R.id.uploadPlaceListView);
        // Only looks at rows currently laid out as children, and returns null if none shows that
        // decid. The delete test relies on that null.
        for (int i = 0; i < list.getChildCount(); i++)
            if (text(list.getChildAt(i), R.id.uploadPlaceNumber).equals(decid)) return list.getChildAt(i);
        return null;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static void waitMessage(String part) throws InterruptedException {
        waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // A missing or hidden dialog counts as no message yet, so polling goes on.
            CharSequence m = d == null || !d.isShowing() ? null : shadowOf(d).getMessage();
            return m != null && m.toString().contains(part);
        });
    }

    private static void send(Activity up, String summary) throws InterruptedException {
        shadowOf(up).clickMenuItem(R.id.uploadPlaceSend);
        waitMessage(summary);
        // The summary dialog is acknowledged with its positive button.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void sendsCheckedCasesWholeWithTheToken() throws Exception {
        finishedCases("1130001", "1130002");
        // Creating the service and calling onTokenRefresh stores the token in GlobalVar; the next
        // line checks that it matches the FirebaseInstanceId token.
        Robolectric.buildService(EzekFirebaseInstanceIDService.class).create().get().onTokenRefresh();
        assertEquals(FirebaseInstanceId.getInstance().getToken(), GlobalVar.getInstance().getFcmToken());
        UploadPlaceActivity up = openUpload();
        View row = row(up, "1130001");
        assertEquals("待傳", text(row, R.id.uploadPlaceStatus));
        // This row reports two pictures taken for case 1130001.
        assertEquals("已拍 2 張", text(row, R.id.uploadPlacePicCount));
        Spanned link = (Spanned) ((TextView) row.findViewById(R.id.uploadPlaceURL)).getText();
        // The row's link is the test server address + "web/query" with file types U2,U5 and the
        // case's decid.
        assertEquals(up.getString(R.string.ip_test_srv) + "web/query?file_type=U2,U5&decid=1130001",
                link.getSpans(0, link.length(), URLSpan.class)[0].getURL());

        up.findViewById(R.id.uploadPlaceSelectAll).performClick();
        // Selecting all flips the button's label to SELECT_NONE.
        assertEquals(UploadPlaceActivity.SELECT_NONE, text(up.getWindow().getDecorView(), R.id.uploadPlaceSelectAll));
        send(up, "應傳 2 筆\n已傳 2 筆\n未傳 0 筆");

        // For each case: its decid, then the field names its plan photos are sent under.
        String[][] expected = {{"1130001", "photo_3_1", "photo_3_2"}, {"1130002", "photo_2_1"}};
        for (String[] sent : expected) {
            String decid = sent[0];
            File dir = new File(store, decid);
            Properties fields = new Properties();
            // Properties.load with a UTF-8 Reader, so non-ASCII values are read correctly.
            try (InputStreamReader in = new InputStreamReader(new FileInputStream(new File(dir, "fields.properties")), StandardCharsets.UTF_8)) {
                fields.load(in);
            }
            assertEquals(decid, fields.getProperty("decid"));
            assertEquals(INSPECTOR, fields.getProperty("op_user"));
            assertEquals(FirebaseInstanceId.getInstance().getToken(), fields.getProperty("mobile_token"));
            HashMap<String, Object> bean = record(decid);
            // file_name_2 carries the first plan's file_name.
            assertEquals(((ArrayList<HashMap<String, Object>>) bean.get("planImg")).get(0).get("file_name"), fields.getProperty("file_name_2"));
            assertArrayEquals(photos.get(decid + "-photo_1_1"), Files.readAllBytes(new File(dir, "photo_1_1.jpg").toPath()));
            for (int i = 1; i < sent.length; i++) {
                assertEquals(sent[i], fields.getProperty(sent[i]));
                // Fields are named by replacing "photo" in the photo's name. For example,
                // photo_3_1 gives photoXpt_3_1 = "photoXpt1" and photoDType_3_1 = "3", since 1 + 2
                // = 3.
                assertEquals("photoXpt" + i, fields.getProperty(sent[i].replace("photo", "photoXpt")));
                assertEquals(String.valueOf(i + 2), fields.getProperty(sent[i].replace("photo", "photoDType")));
                assertArrayEquals(photos.get(decid + "-photo_" + i), Files.readAllBytes(new File(dir, sent[i] + ".jpg").toPath()));
            }
            // The folder holds fields.properties, photo_1_1.jpg and one JPEG per plan photo. For
            // 1130001 that is 3 + 1 = 4 files.
            assertEquals(sent.length + 1, dir.list().length);
            assertNull(fields.getProperty("decnam"));
            // Status "9" marks a case as sent, and its row now reads as sent.
            assertEquals("9", bean.get("status"));
            assertEquals("已傳", text(row(up, decid), R.id.uploadPlaceStatus));
        }
        // After the send, the select button is back to SELECT_ALL.
        assertEquals(UploadPlaceActivity.SELECT_ALL, text(up.getWindow().getDecorView(), R.id.uploadPlaceSelectAll));
    }

    @Test
    public void refusedCaseResentThenSkippedStaysPending() throws Exception {
        finishedCases("1130001", "1130002");
        UploadPlaceActivity up = openUpload();
        File caseDir = new File(data, "cases/1130001"), away = new File(data, "away");
        // Moving the case folder under data away makes the lookup for 1130001 fail.
        assertTrue(caseDir.renameTo(away));
        up.findViewById(R.id.uploadPlaceSelectAll).performClick();
        shadowOf(up).clickMenuItem(R.id.uploadPlaceSend);
        waitMessage("查無此案件\n是否要繼續傳送此筆案件(檢查登記碼：1130001)？");
        // Choosing to continue retries the case, which fails again with the same not-found
        // message.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitMessage("查無此案件");
        // The negative button skips the case, so the summary counts it as not sent.
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        waitMessage("應傳 2 筆\n已傳 1 筆\n未傳 1 筆");

        // A skipped case keeps status "2", and nothing for it reaches the store.
        assertEquals("2", record("1130001").get("status"));
        assertEquals("待傳", text(row(up, "1130001"), R.id.uploadPlaceStatus));
        assertFalse(new File(store, "1130001").exists());
        assertEquals("已傳", text(row(up, "1130002"), R.id.uploadPlaceStatus));
    }

    @Test
    public void closedCaseShowsAndDoesNotOpen() throws Exception {
        finishedCases("1130002", "1130003");
        UploadPlaceActivity up = openUpload();
        View closed = row(up, "1130003");
        assertEquals("結案", text(closed, R.id.uploadPlaceStatus));
        // A closed case hides its row indicator.
        assertEquals(View.INVISIBLE, closed.findViewById(R.id.uploadPlaceIndi).getVisibility());
        // Clearing the queued starts makes the null check below refer only to this click.
        shadowOf(up).clearNextStartedActivities();
        closed.findViewById(R.id.uploadPlaceBlock).performClick();
        assertNull(shadowOf(up).getNextStartedActivity());
        row(up, "1130002").findViewById(R.id.uploadPlaceBlock).performClick();
        Intent open = shadowOf(up).getNextStartedActivity();
        assertEquals(PlaceFloorActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("1", open.getStringExtra("proType"));
        // 1130002 is the first scanned record here, so it opens with recpos 0 and proType "1".
        assertEquals(0, open.getIntExtra("recpos", -1));

        up.findViewById(R.id.uploadPlaceSelectAll).performClick();
        // Only one case counts as due, because the closed case is left out of the send and leaves
        // nothing in the store.
        send(up, "應傳 1 筆\n已傳 1 筆");
        assertFalse(new File(store, "1130003").exists());
    }

    @Test
    public void batchDeleteSkippingPendingKeepsThem() throws Exception {
        finishedCases("1130001", "1130002");
        UploadPlaceActivity up = openUpload();
        // Only 1130002 is checked, so only it is sent.
        row(up, "1130002").findViewById(R.id.uploadPlaceCheckBox).performClick();
        send(up, "已傳 1 筆");
        // The bean is kept before the delete so its filePath can be checked after the record is
        // gone.
        HashMap<String, Object> sent = record("1130002");
        up.findViewById(R.id.uploadPlaceSelectAll).performClick();
        shadowOf(up).clickMenuItem(R.id.uploadPlaceDelete);
        waitMessage("尚有未傳送案件");
        // The neutral choice deletes only the sent case and keeps the pending one, as the checks
        // below show.
        clickDialog(DialogInterface.BUTTON_NEUTRAL);
        waitMessage("紀錄刪除成功");

        assertEquals(1, GlobalVar.getRecords().size());
        assertEquals("2", record("1130001").get("status"));
        // One record file is left, named after the kept case.
        String[] files = up.getDir(GlobalVar.getRecordsDirPath(), Activity.MODE_PRIVATE).list();
        assertEquals(Arrays.toString(files), 1, files.length);
        assertTrue(files[0].endsWith("_1130001"));
        // The deleted case's folder and its stored photos are removed, while the kept case's
        // photos stay.
        assertFalse(new File(sent.get("filePath").toString()).exists());
        assertFalse(up.getFileStreamPath("1130002-photo_1_1").exists());
        assertFalse(up.getFileStreamPath("1130002-photo_1").exists());
        assertTrue(up.getFileStreamPath("1130001-photo_1").exists());
        assertNull(row(up, "1130002"));
        assertEquals("待傳", text(row(up, "1130001"), R.id.uploadPlaceStatus));
        // the kept case still goes out after the delete
        up.findViewById(R.id.uploadPlaceSelectAll).performClick();
        // A pending case kept through the batch delete can still be sent, which moves it to status
        // "9".
        send(up, "應傳 1 筆\n已傳 1 筆");
        assertEquals("9", record("1130001").get("status"));
        // a row's own delete
        row(up, "1130001").findViewById(R.id.uploadPlaceDelete).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(GlobalVar.getRecords().isEmpty());
        assertEquals(View.VISIBLE, up.findViewById(R.id.uploadPlaceListViewEmptyView).getVisibility());
    }
}

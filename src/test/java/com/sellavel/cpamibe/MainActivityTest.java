package com.sellavel.cpamibe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sellavel.cpamibe.pubVar.GlobalVar;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 1-3: log in, update, log out, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {

    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("Preference", Context.MODE_PRIVATE);
    }

    private void typeLogin(String id) throws Exception {
        assertEquals("身分驗證", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ((EditText) latestDialog().findViewById(R.id.login_account)).setText(id);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void loginAsksForTheIdUntilTheServerKnowsIt() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        typeLogin("");
        typeLogin("Z999999999");
        waitFor(() -> dialogMessage().equals("查無此檢查人資料，請確認後再輸入"));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        typeLogin(INSPECTOR.toLowerCase());
        waitFor(() -> GlobalVar.getInstance().getChkerChkNO().equals(CERT));

        assertEquals("檢查人證號：" + CERT, ((TextView) main.findViewById(R.id.mainChkerNO)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.logout).getVisibility());
        assertEquals(INSPECTOR, prefs().getString("chkerID_preference", ""));
        assertEquals(CERT, prefs().getString("chkerChkNO_preference", ""));
    }

    @Test
    public void refusedStoredInspectorIsAskedForAgain() throws Exception {
        prefs().edit().putString("chkerID_preference", "Z999999999").commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && dialogMessage().startsWith("查無此檢查人"));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        typeLogin(INSPECTOR);
        waitFor(() -> GlobalVar.getInstance().getChkerChkNO().equals(CERT));
    }

    @Test
    public void storedInspectorWithoutServerAnswerExits() throws Exception {
        server.stop();
        storeInspector();
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && dialogMessage().contains("即將關閉程式"));
        try {
            clickDialog(DialogInterface.BUTTON_POSITIVE);
        } catch (SecurityException expected) {
        }
        assertEquals(1, exits);
    }

    @Test
    public void offlineWithStoredInspectorSkipsLogin() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        storeInspector();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(View.VISIBLE, main.findViewById(R.id.logout).getVisibility());
        assertEquals("檢查人證號：" + CERT, ((TextView) main.findViewById(R.id.mainChkerNO)).getText().toString());
    }

    private MainActivity startWithVersion(String version) throws Exception {
        File app = new File(data, "app.properties");
        String text = new String(Files.readAllBytes(app.toPath()), StandardCharsets.UTF_8);
        Files.write(app.toPath(), text.replace("ver_android=91026", "ver_android=" + version).getBytes(StandardCharsets.UTF_8));
        storeInspector();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().equals("版本更新"));
        return main;
    }

    @Test
    public void newVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
        MainActivity main = startWithVersion("91030");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);

        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(Environment.getExternalStorageDirectory() + "/Download/", "cpamiBE_91030.apk");
        assertTrue(apk.length() > 0);
        assertTrue(install.getData().toString().startsWith("content://com.sellavel.cpamibe.com.sellavel.cpamibe.provider/"));
    }

    @Test
    public void failedDownloadSaysSoAndExits() throws Exception {
        startWithVersion("91030");
        for (File apk : new File(data, "apk").listFiles()) apk.delete();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().equals("下載失敗"));
        try {
            clickDialog(DialogInterface.BUTTON_POSITIVE);
        } catch (SecurityException expected) {
        }
        assertEquals(1, exits);
    }

    @Test
    public void logoutClearsTheInspectorAndExits() throws Exception {
        MainActivity main = startMain();
        main.findViewById(R.id.logout).performClick();
        try {
            clickDialog(DialogInterface.BUTTON_POSITIVE);
        } catch (SecurityException expected) {
        }
        assertEquals(1, exits);
        assertEquals("", prefs().getString("chkerID_preference", "x"));
        assertEquals("", GlobalVar.getInstance().getChkerID());
    }
}

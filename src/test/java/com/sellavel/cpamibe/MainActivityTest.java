/*
 * Drives MainActivity from a fresh start against the stub server that AppTestBase sets up. The
 * tests cover the login dialog, the check of a stored inspector, offline start, the version update
 * download, and logout. Each test builds the activity, runs the main looper until the expected
 * dialog or global state appears, and clicks dialog buttons. A call to System.exit surfaces as a
 * SecurityException and is counted in exits. startWithVersion and updateFrom edit only this test's
 * copy of the server data.
 */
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

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Log in, update, log out, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {

    /**
     * The same preference file that storeInspector writes, so a test can check what the app saved.
     */
    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("Preference", Context.MODE_PRIVATE);
    }

    /**
     * Asserts that the latest dialog is still the login prompt before typing, so a test fails at
     * once if an empty or rejected id led somewhere else.
     */
    private void typeLogin(String id) throws Exception {
        assertEquals("身分驗證", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ((EditText) latestDialog().findViewById(R.id.login_account)).setText(id);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void loginAsksForTheIdUntilTheServerKnowsIt() throws Exception {
        // Nothing is stored in the preferences, so start goes straight to the login prompt.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // An empty id must leave the login prompt up; the next typeLogin checks this through the
        // dialog's title.
        typeLogin("");
        typeLogin("Z999999999");
        waitFor(() -> dialogMessage().equals("查無此檢查人資料，請確認後再輸入"));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // A lowercase id is accepted, and the checks below find it saved as the uppercase
        // INSPECTOR.
        typeLogin(INSPECTOR.toLowerCase());
        waitFor(() -> GlobalVar.getInstance().getChkerChkNO().equals(CERT));

        assertEquals("檢查人證號：" + CERT, ((TextView) main.findViewById(R.id.mainChkerNO)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.logout).getVisibility());
        assertEquals(INSPECTOR, prefs().getString("chkerID_preference", ""));
        assertEquals(CERT, prefs().getString("chkerChkNO_preference", ""));
    }

    @Test
    public void refusedStoredInspectorIsAskedForAgain() throws Exception {
        // Only an id unknown to the server is stored, with no certificate number.
        prefs().edit().putString("chkerID_preference", "Z999999999").commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Checks for null first because the reply comes from a background request, and
        // dialogMessage needs a dialog to exist.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && dialogMessage().startsWith("查無此檢查人"));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        typeLogin(INSPECTOR);
        waitFor(() -> GlobalVar.getInstance().getChkerChkNO().equals(CERT));
    }

    @Test
    public void storedInspectorWithoutServerAnswerExits() throws Exception {
        // With the server down, the start-up check of the stored inspector gets no answer.
        server.stop();
        storeInspector();
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && dialogMessage().contains("即將關閉程式"));
        // The positive button ends in System.exit, which the test security manager counts and then
        // turns into this SecurityException.
        try {
            clickDialog(DialogInterface.BUTTON_POSITIVE);
        } catch (SecurityException expected) {
        }
        assertEquals(1, exits);
    }

    @Test
    public void offlineWithStoredInspectorSkipsLogin() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        storeInspector();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // No dialog appears at all, because the stored inspector is shown without asking the
        // server.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(View.VISIBLE, main.findViewById(R.id.logout).getVisibility());
        assertEquals("檢查人證號：" + CERT, ((TextView) main.findViewById(R.id.mainChkerNO)).getText().toString());
    }

    private MainActivity startWithVersion(String version) throws Exception {
        // Rewrites this test's copy of app.properties. A file without the literal
        // ver_android=91026 stays unchanged, and the wait below then times out. A second call in
        // the same test finds 91030 already in place.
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
        // Offering 91030 instead of 91026 makes the app show the update dialog.
        MainActivity main = startWithVersion("91030");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // The download runs in the background. The installer intent is only peeked here, so
        // getNextStartedActivity below can still take it.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);

        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is saved in the external Download folder, with the version in its file name.
        File apk = new File(Environment.getExternalStorageDirectory() + "/Download/", "cpamiBE_91030.apk");
        assertTrue(apk.length() > 0);
        // The data is a content URI under the app's FileProvider authority, not a plain file path.
        assertTrue(install.getData().toString().startsWith("content://com.sellavel.cpamibe.com.sellavel.cpamibe.provider/"));
    }

    @Test
    public void failedDownloadSaysSoAndExits() throws Exception {
        startWithVersion("91030");
        // Emptying the served apk folder makes the download fail. listFiles returns null, and this
        // loop throws, if that folder is missing.
        for (File apk : new File(data, "apk").listFiles()) apk.delete();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().equals("下載失敗"));
        try {
            clickDialog(DialogInterface.BUTTON_POSITIVE);
        } catch (SecurityException expected) {
        }
        assertEquals(1, exits);
    }

    /** The update from an HTTPS server whose certificate names localhost alone. */
    @Test
    public void updateOverHttpsNeedsATrustedCertificateForItsHost() throws Exception {
        // A fresh RSA key pair whose certificate names localhost in both CN and SAN, so the host
        // check can pass for localhost and fail for 127.0.0.1.
        File keys = new File(tmp.getRoot(), "keys.p12");
        // keytool must exit with 0; without the JDK's keytool the test fails here.
        assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore",
                keys.getPath(), "-storepass", "secret", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost")
                .inheritIO().start().waitFor());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(KeyStore.getInstance(keys, "secret".toCharArray()), "secret".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // The serving side needs only key managers to present the generated certificate; no trust
        // managers are given.
        tls.init(kmf.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port, which is read back below.
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        // Every path answers 200 with the three bytes apk, matching the declared length of 3.
        https.createContext("/", ex -> { ex.sendResponseHeaders(200, 3); ex.getResponseBody().write("apk".getBytes()); ex.close(); });
        https.start();
        String port = ":" + https.getAddress().getPort() + "/new.apk";
        try {
            // a certificate that no trust store holds
            assertEquals("下載失敗", updateFrom("https://localhost" + port));
            // Points the JVM's trust store properties at the generated keystore before the second
            // attempt.
            System.setProperty("javax.net.ssl.trustStore", keys.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "secret");
            assertEquals("installer", updateFrom("https://localhost" + port));
            // trusted, but not for this host name
            assertEquals("下載失敗", updateFrom("https://127.0.0.1" + port));
        } finally {
            // Cleared in finally so that a failed assertion cannot leave the trust store set for
            // later tests in the same JVM.
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
            https.stop(0);
        }
    }

    /** Starts the app with the APK offered at url and takes the update: the installer, or the failure's title. */
    private String updateFrom(String url) throws Exception {
        // Each call appends another url_android line, pointing the app's download at url.
        Files.write(new File(data, "app.properties").toPath(), ("\nurl_android=" + url).getBytes(), StandardOpenOption.APPEND);
        // Drops earlier dialogs, so a failure title left over from a previous call cannot end the
        // wait below.
        ShadowAlertDialog.reset();
        MainActivity main = startWithVersion("91030");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Either outcome ends the wait. The intent is only peeked here, so it can still be taken
        // on the next line.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null || title().equals("下載失敗"));
        // Returns installer only if this run started an activity, and otherwise the latest
        // dialog's title.
        return shadowOf(main).getNextStartedActivity() != null ? "installer" : title();
    }

    private static String title() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void logoutClearsTheInspectorAndExits() throws Exception {
        MainActivity main = startMain();
        // The logout button asks for confirmation; the positive answer clears the inspector and
        // exits.
        main.findViewById(R.id.logout).performClick();
        try {
            clickDialog(DialogInterface.BUTTON_POSITIVE);
        } catch (SecurityException expected) {
        }
        assertEquals(1, exits);
        // The default x proves the key was written as an empty string rather than removed.
        assertEquals("", prefs().getString("chkerID_preference", "x"));
        assertEquals("", GlobalVar.getInstance().getChkerID());
    }
}

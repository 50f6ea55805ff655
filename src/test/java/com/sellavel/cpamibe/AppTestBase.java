package com.sellavel.cpamibe;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import agency.AgencyServer;

import com.sellavel.cpamibe.pubVar.GlobalVar;
import com.sellavel.cpamibe.ui.securityCheck.PlaceActivity;
import com.sellavel.cpamibe.ui.securityCheck.PlaceQrcodeActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.Permission;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app against the stub server of stubs/server, started on the port of R.string.ip_test_srv
 * with a copy of its data folder that a test may edit. System.exit is caught and counted.
 */
public abstract class AppTestBase {
    public static final String INSPECTOR = "A123456789";
    public static final String CERT = "110-營檢-00123";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    protected AgencyServer server;
    protected File data, store;
    protected int exits = 0;
    private SecurityManager oldManager;
    private static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    @Before
    public void startServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        data = tmp.newFolder("data");
        store = tmp.newFolder("received");
        Path from = new File("stubs/server/data").toPath();
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path to = data.toPath().resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(to);
                else Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        server = AgencyServer.start(Uri.parse(app.getString(R.string.ip_test_srv)).getPort(), data, store);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // FileProvider keeps the roots it found in a static cache, while each test has its own folders
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        controllers.clear();
        GlobalVar.setInstance(null);
        GlobalVar.getRecords().clear();
        oldManager = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkExit(int status) { exits++; throw new SecurityException("exit " + status); }
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkPermission(Permission perm, Object context) { }
        });
    }

    @After
    public void stopServer() {
        System.setSecurityManager(oldManager);
        server.stop();
    }

    /** Runs the main looper until cond holds, as background work posts back to it. */
    public static void waitFor(BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            Thread.sleep(20);
        }
        assertTrue("timed out", cond.getAsBoolean());
    }

    /** Stores the inspector as a past login would, so MainActivity checks it with the server at start. */
    public static void storeInspector() {
        RuntimeEnvironment.getApplication().getSharedPreferences("Preference", Context.MODE_PRIVATE).edit()
                .putString("chkerID_preference", INSPECTOR).putString("chkerChkNO_preference", CERT).commit();
    }

    public static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    public static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    public static void clickDialog(int which) {
        latestDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Builds the activity that `from` started last, as Android would show it. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("started " + intent, intent != null && intent.getComponent().getClassName().equals(type.getName()));
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** Brings back an activity that another one covered, as the back key does. */
    public static void resume(Activity activity) {
        controllers.get(activity).pause().stop().restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The QR menu of the case list, the scanner app answering with the case's code; back on the list. */
    public static void scanCase(PlaceActivity place, String decid) throws Exception {
        shadowOf(place).clickMenuItem(R.id.placeQR);
        PlaceQrcodeActivity qr = next(place, PlaceQrcodeActivity.class);
        Intent scan = shadowOf(qr).getNextStartedActivityForResult().intent;
        shadowOf(qr).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", caseUrl(decid)));
        waitFor(qr::isFinishing);
        resume(place);
    }

    /** The main screen after the stored inspector's login at start. */
    public MainActivity startMain() throws Exception {
        storeInspector();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        controllers.put(main, controller);
        waitFor(() -> GlobalVar.getInstance().getChkerChkNO().equals(CERT) && !ShadowDialog.getLatestDialog().isShowing());
        return main;
    }

    /** The case list, from the main screen's take-pictures button. */
    public PlaceActivity openPlaces() throws Exception {
        MainActivity main = startMain();
        main.findViewById(R.id.mainTakePic).performClick();
        return next(main, PlaceActivity.class);
    }

    /** The server's URL of a case, as its QR code holds it. */
    public static String caseUrl(String decid) {
        return RuntimeEnvironment.getApplication().getString(R.string.ip_test_srv) + "app/case?decid=" + decid;
    }
}

package com.galvitor.vivi;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.inter.firesdklib.download.DownloadService;
import com.inter.firesdklib.utils.IPCUtil;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.concurrent.Callable;

import adserver.AdServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, shared by the run and the tests: what Android and the device would give the
 * app, then the application itself. Use with @LazyApplication(LazyLoad.ON).
 */
public class Host {

    public static final String PACKAGE = "com.galvitor.vivi";

    public static AdServer server;
    public static DownloadService downloadService;

    /** Starts the stand-in server and points the JVM's http proxy at it. */
    public static AdServer startServer() throws Exception {
        // The server starts once per JVM, and later calls reuse it. Port 0 lets the OS pick a free
        // port, which port() reports.
        if (server == null) {
            server = AdServer.start(0);
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        return server;
    }

    /** Sets the device up, then creates the application, which starts the SDK. */
    public static Application start() throws Exception {
        startServer();
        // Android names the process after the package; Robolectric's JVM is named otherwise.
        ReflectionHelpers.setStaticField(IPCUtil.class, "sCurrentProcessName", PACKAGE);
        // Mounted external storage gives downloads a place to write. Tests that need it gone
        // change it after start.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        // grantPermissions is called reflectively on the shadow instrumentation. It covers network
        // access, network state and writing to external storage.
        ReflectionHelpers.callInstanceMethod(instrumentation, "grantPermissions",
                ClassParameter.from(String[].class, new String[]{Manifest.permission.INTERNET,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_NETWORK_STATE}));
        // bindService connects only to a binder registered for the component
        downloadService = new DownloadService();
        // A bind intent must name exactly this package and class to receive the registered binder.
        ComponentName component = new ComponentName(PACKAGE, DownloadService.class.getName());
        // onBind(null) is called directly for the binder, before the service is created further
        // down.
        ReflectionHelpers.callInstanceMethod(instrumentation, "setComponentNameAndServiceForBindService",
                ClassParameter.from(ComponentName.class, component),
                ClassParameter.from(android.os.IBinder.class, downloadService.onBind(null)));

        Application app = RuntimeEnvironment.getApplication();
        // The app starts online. Tests that need it offline switch it after start.
        setOnline(app, true);
        // These packages then show as installed to the package manager.
        for (String pkg : new String[]{"com.android.vending", "com.google.android.gsf"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        // the service the SDK bound is created as Android would, before it connects
        ServiceController.of(downloadService, new Intent().setComponent(component)).create();
        return app;
    }

    /**
     * Null active network info reads as offline. Online is a connected Wi-Fi network.
     */
    public static void setOnline(Context context, boolean online) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Runs the main looper for about that long while background work posts back. */
    public static void idleFor(long ms) throws Exception {
        // A condition that never holds runs the loop for the full time, slightly over ms.
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return false;
            }
        }, ms);
    }

    /** Runs the main looper in steps of 100 ms while background work posts back, until the condition holds. */
    public static boolean idleUntil(Callable<Boolean> condition, long timeoutMs) throws Exception {
        // The deadline uses wall-clock time because background threads run in real time, not on
        // the looper's clock.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Advances the main looper's clock 100 ms and runs the messages due by then.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The condition is checked at least once, even with a zero timeout, and once more
            // after the deadline passes.
            if (condition.call()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // The sleep gives background threads real time to progress between steps.
            Thread.sleep(50);
        }
    }
}

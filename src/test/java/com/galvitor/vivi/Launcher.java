package com.galvitor.vivi;

import android.app.Application;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.WindowManagerGlobal;

import com.inter.firesdklib.log.LogOperationHandler;
import com.inter.firesdklib.widget.PictureAdDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/**
 * The start (mvn -q -Prun test): the host app on Robolectric against the stand-in server. Saves a
 * PNG of each window shown under target/screens/ and prints what the server received.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void run() throws Exception {
        Application app = Host.start();
        System.out.println("AdServer on port " + Host.server.port());
        Robolectric.buildActivity(MainActivity.class).setup();
        // The result is printed, not asserted, so the run still captures windows when no popup
        // shows.
        boolean popup = Host.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog instanceof PictureAdDialog && dialog.isShowing();
            }
        }, 20000);
        System.out.println("popup shown: " + popup);

        // The path is resolved against the working directory.
        File dir = new File("target/screens");
        dir.mkdirs();
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        // Lists every root view, covering the activity and any dialog windows.
        String[] names = windows.getViewRootNames();
        for (int i = 0; i < names.length; i++) {
            String name = names[i];
            View root = windows.getRootView(name);
            String file = "window" + (i + 1) + ".png";
            System.out.println("window: " + name + " " + root.getWidth() + "x" + root.getHeight() + " -> target/screens/" + file);
            // A window not laid out yet has zero size, and createBitmap throws on a zero
            // dimension, so such a window is only listed.
            if (root.getWidth() > 0 && root.getHeight() > 0) {
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                FileOutputStream out = new FileOutputStream(new File(dir, file));
                // PNG is lossless, so the quality argument has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
            }
        }

        // the stats thread flushes every 30 s; wake it so the run need not wait
        LogOperationHandler.getInstance(app).interrupt();
        // Waits for at least three log entries. With fewer after 15 s, the run goes on and prints
        // what arrived.
        Host.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Host.server.logs().size() >= 3;
            }
        }, 15000);
        // Each entry holds the log text, then its count.
        for (String[] log : Host.server.logs()) {
            System.out.println("server received: " + log[0] + " (count " + log[1] + ")");
        }
        Host.server.stop();
    }
}

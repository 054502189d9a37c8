package com.drabeza.playkids.talk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravivik.vcdemo.stubs.VeriCamAdminServer;
import com.bravivik.vcdemo.stubs.VeriCamDetectServer;
import com.drabeza.chat.server.ChatServer;
import com.drabeza.playkids.talk.stubs.QuiverServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): starts the local servers (chat, Quiver, VeriCam), lets Robolectric
 * build PKTApplication from the manifest and launch the launcher as Android would, then prints
 * the texts of the visible views and writes target/start/screen.png. It is no test: surefire runs
 * it only when named with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        ChatServer.start();
        QuiverServer quiver = new QuiverServer();
        quiver.start();
        File uploads = new File("target/start/vericam-uploads");
        uploads.mkdirs();
        VeriCamAdminServer vericamAdmin = new VeriCamAdminServer(new File("stubs/servers/vericam-settings.json"), uploads);
        VeriCamDetectServer vericamDetect = new VeriCamDetectServer(new File("stubs/servers/vericam-settings.json"));
        vericamAdmin.start();
        vericamDetect.start();
        try {
            // the activity that the manifest gives MAIN and LAUNCHER, after its 2.4 s intro
            Activity launcher = AppHost.launch(RuntimeEnvironment.getApplication());
            View root = launcher.getWindow().getDecorView();
            System.out.println("Screen: " + launcher.getClass().getSimpleName());
            printTexts(root);
            Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(screen));
            File png = new File("target/start/screen.png");
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                screen.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture of the screen: " + png.getAbsolutePath());
        } finally {
            vericamDetect.stop();
            vericamAdmin.stop();
            quiver.stop();
            ChatServer.stop();
        }
    }

    private static void printTexts(View view) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

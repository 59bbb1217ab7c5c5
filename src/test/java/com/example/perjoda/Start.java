package com.example.perjoda;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): runs the stand-in server on loopback, points the app at it, starts the launcher activity under
 * Robolectric and prints the screen it reaches, saving a PNG of it as target/start.png. With -Daccount=USERNAME (a seed
 * account; -Dpassword defaults to the seed's) it signs in through LoginActivity and shows where HomeRouter lands.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void run() throws Exception {
        App.start();
        String account = System.getProperty("account", "");
        Activity screen;
        if (account.isEmpty()) {
            screen = App.launch();
        } else {
            String password = System.getProperty("password",
                    App.server.db().accountByUsername(account).optString("password"));
            screen = App.signIn(account, password);
        }
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Server: " + App.server.url());
        System.out.println("Screen: " + screen.getClass().getName());
        System.out.println("Texts:  " + App.screen(screen));
        System.out.println("PNG:    " + png.getAbsolutePath());
        App.stop();
    }
}

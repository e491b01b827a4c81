/*
 * Starts whichever activity the package's launcher intent names, announces one receiver served by
 * a local AirplayReceiver, and lets the main looper run the queued work. It then draws the
 * window's decor view into a bitmap and writes it as PNG to target/screen.png. Native graphics
 * mode makes the drawing produce real pixels.
 */
package com.lantemex.smartcast.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import receiver.AirplayReceiver;

/** The start (`mvn test -Dtest=Launch`): the app beside the stand-in receiver, shown in target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void launch() throws Exception {
        var app = RuntimeEnvironment.getApplication();
        var start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Resolving the class from the launch intent keeps the test on whatever activity the
        // manifest marks as launcher.
        var main = Class.forName(start.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main, start).setup().get();
        // The discover test shows that only the part after "@" appears as the row name.
        MainActivityTest.announce(activity, "A1B2C3D4E5F6@Living Room", new AirplayReceiver());
        // Runs what the announcement queued on the main looper, so the row is in place before the
        // draw.
        shadowOf(Looper.getMainLooper()).idle();
        var screen = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

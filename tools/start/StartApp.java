/*
 * Loads server data from a JSON file, opens the splash activity and follows each activity it
 * starts until none are started for a while, then prints the final screen's class and texts and
 * renders its window to a PNG.
 */
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import it.talnolia.mobile.n21.AppTestCase;
import it.talnolia.mobile.n21.activities.SplashActivityNav;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): the replacement server with stubs/server/data.json, the launcher under
 * Robolectric, then the screen reached: its class, its visible texts and a PNG at target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestCase {

    @Test
    public void start() throws Exception {
        server.load(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), "UTF-8"));
        Activity screen = open(SplashActivityNav.class);
        // Stops only after 100 passes in a row start nothing: a start sets i to 0 and the
        // increment makes it 1, so 99 more quiet passes of at least 20 ms each, about 2 seconds,
        // must follow.
        for (int i = 0; i < 100; i++) {
            Intent started = shadowOf(app()).getNextStartedActivity();
            if (started != null) {
                screen = open(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started);
                i = 0;
            }
            Thread.sleep(20);
            idle();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A showing dialog wins over the activity, so the capture shows what is on top.
        View window = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : screen.getWindow().getDecorView();
        System.out.println("Screen: " + screen.getClass().getName());
        System.out.println("Texts: " + visibleTexts(window));
        // Measuring and laying out at a fixed 1080 by 1920 sizes the view tree to match the bitmap
        // before drawing.
        window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window: target/start.png");
    }
}

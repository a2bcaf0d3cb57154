package be.elmemex.amicimi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start (not part of the test run): launches the launcher activity against the
 * replacement server, follows the screen it opens, prints it and saves a PNG of it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent opened = nextStarted();
        // Follows the screens that only pass the user on, as the system would.
        ActivityController<? extends Activity> screen;
        while ((screen = Robolectric.buildActivity(Class.forName(opened.getComponent().getClassName())
                .asSubclass(Activity.class), opened).create()).get().isFinishing()) {
            opened = nextStarted();
        }
        screen.start().postCreate(null).resume().visible();
        waitFor(() -> true);

        View view = screen.get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        String png = System.getProperty("start.png", "target/start.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Server: " + server.url());
        System.out.println("Screen: " + opened.getComponent().getShortClassName() + " " + opened.getExtras());
        System.out.println("Picture: " + png);
    }
}

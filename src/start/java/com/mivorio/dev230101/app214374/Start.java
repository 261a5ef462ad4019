// The start: opens the app's screen on its host here, Robolectric, which serves as the Android
// system, runs the services that the screen starts and binds until nothing is pending, prints the
// screen's title and its track list, and writes a screenshot to target/screen.png. It asserts
// nothing.
package com.mivorio.dev230101.app214374;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /**
     * Runs the test class on its own. Failure traces go to stderr, and the exit code is 0 only
     * when the test passed.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void open() throws Exception {
        // Host comes first, because it clears static state and registers the binders that the
        // screen's binds will get.
        Host host = new Host();
        // setup() takes the screen through create, start and resume, so its binds and starts are
        // queued before runPending.
        Audio20769 screen = Robolectric.buildActivity(Audio20769.class).setup().get();
        host.runPending();

        System.out.println("Title: " + screen.getActionBar().getTitle());
        ListAdapter tracks = screen.playlistView.getAdapter();
        // When no adapter is set, no tracks are printed.
        for (int i = 0; tracks != null && i < tracks.getCount(); i++) {
            System.out.println("Track " + (i + 1) + ": " + ((AudioItem) tracks.getItem(i)).title);
        }

        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // The NATIVE graphics mode set on the class lets this canvas draw real pixels.
        root.draw(new Canvas(bitmap));
        // The target directory must already exist; it is not created here.
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
        host.shutDown();
    }
}

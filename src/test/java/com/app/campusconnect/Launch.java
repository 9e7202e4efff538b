package com.app.campusconnect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Starts the app on this machine: starts the local backend stand-in if it isn't running, launches
 * the manifest's launcher activity under Robolectric, follows it to the feed and saves a PNG of
 * each screen it reaches under target/. Run by `mvn -Dtest=Launch test`; the normal test run
 * leaves it out (its name does not end in Test).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class Launch {

    private int shots;

    @Test
    public void launch() throws Exception {
        if (new ProcessBuilder("bash", "stubs/supabase/start.sh").inheritIO().start().waitFor() != 0) {
            throw new IllegalStateException("the backend stand-in did not start");
        }
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Frames run only as the launcher advances the clock, so the intro can be pictured midway.
        ShadowChoreographer.setPaused(true);
        Activity splash = start(launcher);
        // The intro takes about 1 s; at 600 ms the logo and the name are in.
        run(() -> false, 600);
        save(splash);
        run(splash::isFinishing, 5_000);

        Activity main = start(shadowOf(splash).getNextStartedActivity());
        RecyclerView feed = main.findViewById(R.id.rvFeed);
        View error = main.findViewById(R.id.error_layout);
        View empty = main.findViewById(R.id.empty_feed_layout);
        run(() -> feed.isShown() && feed.getAdapter().getItemCount() > 2 || error.isShown() || empty.isShown(), 30_000);
        run(() -> false, 500);
        save(main);
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs the main looper frame by frame, with the clock, until done or maxMillis of app time. */
    private static void run(BooleanSupplier done, long maxMillis) throws InterruptedException {
        for (long t = 0; t < maxMillis && !done.getAsBoolean(); t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            Thread.sleep(10);
        }
    }

    /** Draws the activity's window into a bitmap and writes it as target/N-ActivityName.png. */
    private void save(Activity activity) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        File file = new File("target", ++shots + "-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file.getAbsolutePath());
    }
}

/*
 * Drives one scripted run of the app: preferences copied in, launcher activity started, a settle
 * loop that follows activity starts, clicks applied, the decor view rendered to a PNG, and
 * preferences copied out. front always holds the most recently started activity, so clicks and the
 * snapshot act on it.
 */
package com.syretec.dnapp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.syretec.dnapp.base.AppConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import backend.Backend;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host: starts the backend stand-in and the app's launcher activity in Robolectric, as a
 * device would, starts each activity the app asks for, lets the given seconds pass (start.seconds),
 * taps the views named in start.clicks (ids, comma-separated) as a user would, and writes the
 * screen it reaches to target/screen.png. The app's preferences are kept in target/device between
 * runs, as a device keeps them. Run it with README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    private Activity front;

    @Test
    public void start() throws Exception {
        // The backend listens on the port in BASE_URL, so the app's requests reach it unchanged.
        Backend.start(URI.create(AppConstants.BASE_URL).getPort());
        File device = new File("target/device");
        File prefs = new File(RuntimeEnvironment.getApplication().getDataDir(), "shared_prefs");
        // Saved preferences go in before the launcher activity starts, so it reads them on
        // creation; a missing target/device copies nothing.
        copy(device, prefs);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The first activity the package declares for MAIN with LAUNCHER.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
        front = start(Class.forName(launcher.activityInfo.name), launch);
        long seconds = Long.getLong("start.seconds", 5);
        settle(seconds);
        // Ids are looked up by resource name. An empty property splits into one blank entry, which
        // is skipped.
        for (String id : System.getProperty("start.clicks", "").split(",")) {
            if (!id.trim().isEmpty()) {
                front.findViewById(front.getResources().getIdentifier(id.trim(), "id", front.getPackageName())).performClick();
                settle(seconds);
            }
        }
        View screen = front.getWindow().getDecorView();
        int width = screen.getResources().getDisplayMetrics().widthPixels;
        int height = screen.getResources().getDisplayMetrics().heightPixels;
        // The decor view is measured at the full display, 720 by 1280 pixels for 360 by 640 dp at
        // xhdpi, and then drawn into a bitmap.
        screen.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The app reached " + front.getClass().getSimpleName() + ": target/screen.png");
        // Preferences are copied back only after a run that got this far.
        copy(prefs, device);
    }

    /** Lets the seconds pass while replies arrive, and starts each activity the app asks for. */
    private void settle(long seconds) throws Exception {
        // Each step sleeps 20 ms of real time so network replies can arrive, and advances the
        // looper 100 ms, so 5 seconds is 50 steps.
        for (long ms = 0; ms < seconds * 1000; ms += 100) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(front).getNextStartedActivity();
            // A start with a component is created and becomes front; an intent without one is
            // skipped.
            if (next != null && next.getComponent() != null) {
                front = start(Class.forName(next.getComponent().getClassName()), next);
            }
        }
        // A last idle runs whatever is due at the final clock time.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Activity start(Class<?> activity, Intent intent) {
        return Robolectric.buildActivity(activity.asSubclass(Activity.class), intent).setup().get();
    }

    private static void copy(File from, File to) throws IOException {
        File[] files = from.listFiles();
        if (files == null) {
            return;
        }
        to.mkdirs();
        for (File file : files) {
            // Copies only top-level files, replacing files of the same name.
            Files.copy(file.toPath(), new File(to, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}

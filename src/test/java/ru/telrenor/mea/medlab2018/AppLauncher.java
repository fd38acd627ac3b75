/*
 * Runs the app inside a Robolectric JUnit test that is started from a plain main method. The test
 * boots the splash activity. It then repeatedly drains the main looper, takes the next activity
 * the current one started and builds that one, until none is started within the wait window. The
 * decor view of the last activity is walked for visible texts and drawn into a bitmap, which is
 * written out as a PNG.
 */
package ru.telrenor.mea.medlab2018;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ru.telrenor.mea.medlab2018.ui.SplashActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app with Robolectric as the host: boots the launcher activity, follows the
 * activities it starts, prints the texts on the last screen and saves it as a PNG
 * (-Dscreen=path, default target/screen.png).
 */
public class AppLauncher {

    public static void main(String[] args) {
        // The nested class runs through JUnitCore so that RobolectricTestRunner sets up the
        // Android environment the activities need.
        Result result = JUnitCore.runClasses(Run.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        // The exit status is 0 when the run passed and 1 on any failure, with each failure's trace
        // printed first.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * NATIVE graphics mode makes draw render real pixels, and the PNG export depends on that.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Run {

        @Test
        public void start() throws Exception {
            Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
            Intent next;
            // Each hop replaces activity, so the loop ends on the first activity that starts
            // nothing within about ten seconds.
            while ((next = waitForNext(activity)) != null) {
                System.out.println("-> " + next.getComponent().getClassName());
                // The class is loaded by the name in the intent's component, and asSubclass throws
                // if that class is not an Activity.
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                activity = Robolectric.buildActivity(cls, next).setup().get();
            }
            View root = activity.getWindow().getDecorView();
            System.out.println("Screen of " + activity.getClass().getName() + ":");
            printTexts(root);
            // The bitmap takes the laid-out size of the decor view, and createBitmap throws on a
            // zero width or height.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(System.getProperty("screen", "target/screen.png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }

        /** Lets background loads finish for a while, then takes the activity it started, if any. */
        private Intent waitForNext(Activity activity) throws InterruptedException {
            // It tries up to 100 rounds of 100 ms each, about ten seconds in all, and then gives
            // up with null.
            for (int i = 0; i < 100; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Intent next = shadowOf(activity).getNextStartedActivity();
                // Intents without an explicit component are consumed but skipped, because the
                // caller needs a class name to build the next activity.
                if (next != null && next.getComponent() != null) {
                    return next;
                }
                Thread.sleep(100);
            }
            return null;
        }

        private void printTexts(View view) {
            // A hidden or gone view is skipped together with all of its children.
            if (view.getVisibility() != View.VISIBLE) {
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
}

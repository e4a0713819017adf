/*
 * Drives one cold launch from start to finish and saves each screen as a PNG. After three seconds
 * of splash time, Backend.follow enters whatever screen the app started. A guide is paged through
 * with one picture per page, and then its clickable page is tapped to move on. On the main screen
 * the test waits until the error view is gone or hidden before taking the last picture.
 */
package com.zaltemex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.zaltemex.activity.GuideActivity;
import com.zaltemex.activity.MainActivity;
import com.zaltemex.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The start: does what a phone does with the app. Starts the backend stand-in, taps the launcher
 * icon, lets the splash run, swipes the first-launch guide to its end and opens the main screen,
 * saving a PNG of each screen under target/screens/. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        Backend.start();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        WelcomeActivity splash = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
        save(splash, "1-splash");
        // Advances the main looper by three seconds, enough for the splash to start its next
        // screen before follow reads it.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Activity next = Backend.follow();
        if (next instanceof GuideActivity) {
            ViewPager pager = (ViewPager) next.findViewById(R.id.viewpager_guide);
            for (int page = 0; page < pager.getAdapter().getCount(); page++) {
                // No smooth scroll, so each page is in place after a single idle.
                pager.setCurrentItem(page, false);
                ShadowLooper.idleMainLooper();
                save(next, "2-guide-" + (page + 1));
            }
            // The last clickable child wins; when no child is clickable, the first one is tapped.
            View lastPage = pager.getChildAt(0);
            for (int i = 0; i < pager.getChildCount(); i++) {
                if (pager.getChildAt(i).isClickable()) {
                    lastPage = pager.getChildAt(i);
                }
            }
            lastPage.performClick();
            next = Backend.follow();
        }
        // Any other next screen, or a guide that led somewhere else, is saved without the wait.
        if (next instanceof MainActivity) {
            final Activity main = next;
            Backend.await(() -> main.findViewById(R.id.error_view) == null
                    || main.findViewById(R.id.error_view).getVisibility() != View.VISIBLE);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        save(next, "3-" + next.getClass().getSimpleName());
        System.out.println("Screens saved under " + new File("target/screens").getAbsolutePath());
    }

    static void save(Activity activity, String name) throws Exception {
        View view = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which the 360x640dp xhdpi qualifiers
        // set; the native graphics mode is what makes draw put real pixels into it.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // mkdirs leaves an existing directory alone, so a later run overwrites the PNGs of the
        // same name.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

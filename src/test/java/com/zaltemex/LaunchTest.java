/*
 * Drives the launcher path. launch() starts the welcome screen with a main/launcher intent, idles
 * the main looper and takes the next screen from Backend.follow. On a first launch that screen
 * must be the guide, and leaving the guide must open the main screen. Once the first-launch flag
 * is cleared, launch goes straight to main.
 */
package com.zaltemex;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.zaltemex.activity.GuideActivity;
import com.zaltemex.activity.MainActivity;
import com.zaltemex.activity.WelcomeActivity;
import com.zaltemex.util.UserPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() {
        Backend.start();
    }

    private Activity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Robolectric.buildActivity(WelcomeActivity.class, intent).setup();
        // Three seconds of main-looper time are run, so work the welcome screen posted with a
        // delay has finished before follow is asked for the next screen.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        return Backend.follow();
    }

    @Test
    public void firstLaunchShowsGuideThenMain() {
        Activity guide = launch();
        assertTrue(guide instanceof GuideActivity);
        ViewPager pager = (ViewPager) guide.findViewById(R.id.viewpager_guide);
        // Jumps to page index 2 without animation, then clicks every clickable child, because the
        // test does not look up which page view holds the button.
        pager.setCurrentItem(2, false);
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).isClickable()) {
                pager.getChildAt(i).performClick();
            }
        }
        assertTrue(Backend.follow() instanceof MainActivity);
        // Finishing the guide must also have cleared the first-launch flag in the prefs.
        assertFalse(new UserPrefs(RuntimeEnvironment.getApplication()).isFirstLaunch());
    }

    @Test
    public void laterLaunchLoggedOutGoesStraightToMain() {
        // No sign-in is made, so this covers a logged-out user whose first launch is already past.
        new UserPrefs(RuntimeEnvironment.getApplication()).setFirstLaunch(false);
        assertTrue(launch() instanceof MainActivity);
    }
}

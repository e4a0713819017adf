/*
 * Checks, under Robolectric, behaviour that the util and widget classes must keep. UserPrefs state
 * is read back through the application's token check. Dates are formatted from seconds, decimal
 * text must parse back in any locale, TagFlowLayout must size its rows and cut them at a line
 * limit, and AppUtils throttles clicks. Each test that changes a JVM default (time zone, locale)
 * restores it in a finally block, so the tests do not affect each other.
 */
package com.zaltemex;

import android.view.View;
import android.view.ViewGroup;

import com.zaltemex.util.AppUtils;
import com.zaltemex.util.DateUtils;
import com.zaltemex.util.UserPrefs;
import com.zaltemex.widget.TagFlowLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the jobs rest on: the session's state, dates in seconds, the decimal format, tag rows, the click guard. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void sessionKeepsLoginGestureAndOpenAccountState() throws Exception {
        // The cast needs Robolectric to build the app as ZalteMexApplication. The assertions
        // expect a user saved through UserPrefs to show up in app.hasUserToken, so both must read
        // the same stored state.
        ZalteMexApplication app = (ZalteMexApplication) RuntimeEnvironment.getApplication();
        UserPrefs session = new UserPrefs(app);
        assertFalse(app.hasUserToken());
        session.saveUser(new JSONObject().put("token", "t1").put("fuiou_status", 0).put("gesture_lock", ""));
        assertTrue(app.hasUserToken());
        assertEquals("0", session.getOpenAccountStatus());

        // The saved JSON had fuiou_status 0. setRealnameState must move both the open-account and
        // the account status to "1".
        session.setRealnameState("1");
        assertEquals("1", session.getOpenAccountStatus());
        assertEquals("1", session.getAccountStatus());

        session.saveGestureLock("1235");
        assertEquals("1235", session.getGesturePassword());
        // The second save must replace the gesture from saveGestureLock, so both setters write the
        // same stored value.
        session.saveGesturePassword("14789");
        assertEquals("14789", session.getGesturePassword());

        session.setFirstLaunch(false);
        // logout is expected to drop the token and the gesture but keep the first-launch flag that
        // was cleared just before.
        session.logout();
        assertFalse(app.hasUserToken());
        assertEquals("", session.getGesturePassword());
        assertFalse(session.isFirstLaunch());
    }

    @Test
    public void datesAreReadInSeconds() {
        TimeZone zone = TimeZone.getDefault();
        // Formatting follows the default time zone, so it is pinned here. The inputs are seconds,
        // not milliseconds.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        try {
            long seconds = 1700000000L; // 2023-11-15 06:13:20 in Shanghai
            assertEquals("2023-11-15", DateUtils.formatDate(seconds));
            assertEquals("2023-11-15 06:13:20", DateUtils.formatDateTime(seconds));
            assertEquals(11, DateUtils.getMonth(seconds));
            assertEquals(15, DateUtils.getDay(seconds));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void decimalsParseBackWhateverTheLocale() {
        Locale locale = Locale.getDefault();
        // The German locale writes a comma as the decimal separator. formatDecimal must still give
        // a point and two decimals, so that Double.parseDouble reads the text back.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("12345.60", AppUtils.formatDecimal(12345.6));
            assertEquals(0.5, Double.parseDouble(AppUtils.formatDecimal(0.5)), 0);
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void tagRowsKeepTheWidestRowAndTheLineLimit() {
        TagFlowLayout tags = new TagFlowLayout(RuntimeEnvironment.getApplication(), null);
        for (int width : new int[] {250, 100, 100, 150}) { // rows at 300: 250 | 100 100 | 150
            tags.addView(new View(RuntimeEnvironment.getApplication()), new ViewGroup.MarginLayoutParams(width, 40));
        }
        // A mode of 0 is UNSPECIFIED, so the height is unbounded while the width is capped at 300.
        int atMost300 = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST), any = View.MeasureSpec.makeMeasureSpec(0, 0);
        tags.measure(atMost300, any);
        // The width is the widest row (250), and the height is three rows of 40 each, which gives
        // 120.
        assertEquals("250x120", tags.getMeasuredWidth() + "x" + tags.getMeasuredHeight());
        tags.setMaxLines(1);
        tags.measure(atMost300, any);
        // With the limit at one line only the first row counts, giving 250 wide and 40 high.
        assertEquals("250x40", tags.getMeasuredWidth() + "x" + tags.getMeasuredHeight());
        tags.layout(0, 0, 250, 40);
        assertTrue(tags.isMaxLineReached());
        assertEquals(0, tags.getChildAt(1).getWidth()); // the second row is cut off
        // With one view left, a single row fits the limit, so a new measure must clear the flag.
        tags.removeViews(1, 3);
        tags.measure(atMost300, any);
        assertFalse(tags.isMaxLineReached());
    }

    @Test
    public void doubleClickIsIgnored() throws InterruptedException {
        // Sleeping first lets any earlier click's interval pass. The first call gives true, a call
        // right after gives false, and after another 600 ms the call gives true again.
        Thread.sleep(600);
        assertTrue(AppUtils.isFastClick());
        assertFalse(AppUtils.isFastClick());
        Thread.sleep(600);
        assertTrue(AppUtils.isFastClick());
    }
}

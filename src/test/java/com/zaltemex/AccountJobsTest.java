/*
 * Drives login, registration, password resets and changes, and the gesture lock through the real
 * screens, with every request going to the BackendServer that Backend.start redirects to. Each
 * step types into views, clicks them under a spacing guard and reads the resulting toast or the
 * next started activity, then checks the server's users table and UserPrefs. Screens are entered
 * with Backend.follow, so each test must consume the started intents in the order the app produced
 * them. The server is one object for the whole run, so every test that registers uses its own
 * phone number.
 */
package com.zaltemex;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zaltemex.activity.GestureEditActivity;
import com.zaltemex.activity.GestureVerifyActivity;
import com.zaltemex.activity.LoginActivity;
import com.zaltemex.activity.MainActivity;
import com.zaltemex.activity.PersonalInfoActivity;
import com.zaltemex.activity.PhoneVerifyActivity;
import com.zaltemex.activity.RegistActivity;
import com.zaltemex.activity.ResetPasswordActivity;
import com.zaltemex.activity.ResetTransPasswordActivity;
import com.zaltemex.activity.WelcomeActivity;
import com.zaltemex.stub.BackendServer;
import com.zaltemex.util.UserPrefs;
import com.zaltemex.widget.GestureContentView;
import com.zaltemex.widget.GestureDrawline;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Login, registration, forgotten and changed passwords and the gesture lock, as a user does them. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Static, so the spacing also holds between the tests of this class; click both reads and
     * updates it.
     */
    private static long lastClick = System.currentTimeMillis(); // the class run before may end with a guarded tap
    private BackendServer server;
    private Application app;
    private UserPrefs session;

    @Before
    public void setUp() {
        // Returns the same server on every call, so users registered by earlier tests are still in
        // it.
        server = Backend.start();
        app = RuntimeEnvironment.getApplication();
        session = new UserPrefs(app);
    }

    @Test
    public void loginKeepsTokenAndGoesWhereStatusSays() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Each submit clears the toasts first, so each returned text belongs to that tap alone.
        assertEquals(app.getString(R.string.null_phone), submit(login, "", ""));
        assertEquals(app.getString(R.string.enter_password), submit(login, "13800000001", ""));
        assertEquals(app.getString(R.string.wrong_password), submit(login, "13800000001", "000000"));
        // Failed logins store no token and start no screen.
        assertTrue(session.getToken().isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());

        // no custody account: the main screen
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        logIn(login, "13900000002", "123456");
        assertEquals(MainActivity.class.getName(), next());
        assertEquals(server.tokenOf("13900000002"), session.getToken());
        // custody account, come from the gesture check: set a new gesture
        login = Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("type_from", "gesture_verify")).setup().get();
        logIn(login, "13800000001", "123456");
        assertEquals(GestureEditActivity.class.getName(), next());
        // custody account, plain: back to where the user came from
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        logIn(login, "13800000001", "123456");
        // With a custody account and no type_from, login only finishes the screen and starts
        // nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(server.tokenOf("13800000001"), session.getToken());
        assertEquals("1", session.getUserId());

        // a later screen's request carries the token and gets the user's data
        PersonalInfoActivity info = Robolectric.buildActivity(PersonalInfoActivity.class).setup().get();
        TextView phone = (TextView) info.findViewById(R.id.tv_phone_verification);
        // Waits for the reply that fills the phone field; the number comes back with its middle
        // four digits masked, so 13800000001 shows as 138****0001.
        Backend.await(() -> phone.getText().length() > 0);
        assertEquals("138****0001", phone.getText().toString());
        assertEquals("小明", ((TextView) info.findViewById(R.id.tv_nickname)).getText().toString());
    }

    @Test
    public void registerFromLoginKeepsTokenAndOpensMain() throws Exception {
        String phone = "15977000002";
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.tv_regist_foward);
        // follow enters the screen that the register link started.
        RegistActivity regist = Backend.follow();
        type(regist, R.id.et_regist_phone, "1597700");
        // A seven-digit phone is refused before any code is sent.
        assertEquals(app.getString(R.string.error_phone), tap(regist, R.id.tv_get_regist_verify_code));
        type(regist, R.id.et_regist_phone, phone);
        assertEquals(app.getString(R.string.send_autocode_success), tap(regist, R.id.tv_get_regist_verify_code));
        // One second of looper time moves the 60-second resend countdown to 59, and the button
        // stays disabled in the meantime.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        TextView getCode = (TextView) regist.findViewById(R.id.tv_get_regist_verify_code);
        assertEquals("重新发送59s", getCode.getText().toString());
        assertFalse(getCode.isEnabled());

        // The code the server made for this phone, read on the server side the way the user would
        // read the SMS.
        String code = server.smsCode(phone);
        type(regist, R.id.et_identify_code, code);
        type(regist, R.id.et_password, "111111");
        assertEquals(app.getString(R.string.please_agree_protocol), tap(regist, R.id.btn_regist_now));
        ((CheckBox) regist.findViewById(R.id.cb_agree_protocol)).setChecked(true);
        // Changes only the first digit, to one that surely differs: a 9 becomes 0 and any other
        // digit becomes 9, so 482913 turns into 982913.
        type(regist, R.id.et_identify_code, code.charAt(0) == '9' ? "0" + code.substring(1) : "9" + code.substring(1));
        assertEquals("短信验证码错误", tap(regist, R.id.btn_regist_now));
        // A wrong code must leave no user record behind.
        assertNull(userOf(phone));

        type(regist, R.id.et_identify_code, code);
        click(regist, R.id.btn_regist_now);
        // The screen finishes only once the server accepts, and only then is the MainActivity
        // intent there to read.
        Backend.await(regist::isFinishing);
        assertEquals(MainActivity.class.getName(), next());
        assertEquals(server.tokenOf(phone), session.getToken());
        // The users record holds the password field as it was sent.
        assertEquals("111111", userOf(phone).getString("password"));
    }

    @Test
    public void forgottenLoginAndTradePasswordsAreReset() throws Exception {
        String phone = "15977000003";
        // register leaves a token in the session and has already consumed the MainActivity intent.
        register(phone);

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.tv_forget_password);
        // Follows the phone check that the forget link opened.
        resetBySms(phone, "222222");
        assertEquals("222222", userOf(phone).getString("password"));
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // After the reset the old password is refused.
        assertEquals(app.getString(R.string.wrong_password), submit(login, phone, "111111"));
        logIn(login, phone, "222222");
        assertEquals(MainActivity.class.getName(), next());

        // trade password: the "forgot" link of the change screen, opened from the personal info
        PersonalInfoActivity info = Robolectric.buildActivity(PersonalInfoActivity.class).setup().get();
        click(info, R.id.ll_transaction_password);
        // The trade password row opens the change screen. Its forgot link leads to the same phone
        // check, which this time sets paypwd and leaves password alone.
        ResetTransPasswordActivity change = Backend.follow();
        click(change, R.id.tv_go_phone_verify);
        resetBySms(phone, "333333");
        assertEquals("333333", userOf(phone).getString("paypwd"));
        assertEquals("222222", userOf(phone).getString("password"));
    }

    @Test
    public void passwordsChangeWithTheOldOne() throws Exception {
        String phone = "15977000004";
        register(phone);
        // Written under the same monitor that userOf holds, so the change does not interleave with
        // the test's own reads of the table.
        synchronized (server) {
            userOf(phone).put("paypwd", "555555"); // as an opened custody account sets it
        }
        PersonalInfoActivity info = Robolectric.buildActivity(PersonalInfoActivity.class).setup().get();
        // The login password row opens the same ResetTransPasswordActivity as the trade row; which
        // row was clicked decides which field changes.
        click(info, R.id.ll_login_password);
        ResetTransPasswordActivity change = Backend.follow();
        // A wrong old password is refused with the server's message and changes nothing.
        assertEquals("原密码错误", changePassword(change, "999999", "444444"));
        assertEquals("111111", userOf(phone).getString("password"));
        assertEquals(app.getString(R.string.reset_success), changePassword(change, "111111", "444444"));
        // A successful change finishes only the change screen; info stays alive so the second row
        // can be clicked.
        assertTrue(change.isFinishing());

        click(info, R.id.ll_transaction_password);
        change = Backend.follow();
        // The old login password 111111 must not pass as the old trade password.
        assertEquals("原密码错误", changePassword(change, "111111", "666666"));
        assertEquals(app.getString(R.string.reset_success), changePassword(change, "555555", "666666"));
        assertEquals("444444", userOf(phone).getString("password"));
        assertEquals("666666", userOf(phone).getString("paypwd"));
    }

    @Test
    public void gestureIsSetThenUnlocksOrLogsOut() throws Exception {
        String phone = "15977000005";
        register(phone);
        PersonalInfoActivity info = Robolectric.buildActivity(PersonalInfoActivity.class).setup().get();
        click(info, R.id.ll_change_gesture_lock);
        GestureEditActivity edit = Backend.follow();
        // Waits until the session holds this user's phone before the first draw.
        Backend.await(() -> phone.equals(session.getPhone()));
        TextView tip = (TextView) edit.findViewById(R.id.text_tip);
        // Three dots are too few, because a pattern needs at least four.
        draw(edit, 1, 2, 3);
        assertEquals("至少需连接4个点，请重试", tip.getText().toString());
        // A valid first pattern switches the reset text, and the next draw has to repeat it.
        draw(edit, 1, 2, 3, 6);
        assertEquals(app.getString(R.string.reset_gesture_code),
                ((TextView) edit.findViewById(R.id.text_reset)).getText().toString());
        // A second pattern that differs only in its last dot (5 instead of 6) is refused.
        draw(edit, 1, 2, 3, 5);
        assertEquals("与上一次绘制不一致，请重新绘制", tip.getText().toString());
        // Cleared so that the toast read after the matching draw is that draw's own.
        ShadowToast.reset();
        draw(edit, 1, 2, 3, 6);
        Backend.await(edit::isFinishing);
        assertEquals(app.getString(R.string.set_success), ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), next());
        // Dots are stored as their numbers in drawing order, so 1, 2, 3, 6 becomes 1236, both in
        // the session and on the server.
        assertEquals("1236", session.getGesturePassword());
        assertEquals("1236", userOf(phone).getString("gesture_lock"));

        // Marks the app as launched before, so launch() expects the splash to open the gesture
        // check.
        session.setFirstLaunch(false);
        GestureVerifyActivity verify = launch();
        draw(verify, 1, 2, 3, 6);
        assertEquals(MainActivity.class.getName(), next());

        verify = launch();
        // Three wrong patterns use up three tries.
        for (int i = 0; i < 3; i++) {
            draw(verify, 1, 4, 7, 8);
        }
        // leaving and reopening the lock keeps the tries used up
        verify = launch();
        draw(verify, 1, 4, 7, 8);
        // One more wrong draw leaves one try: 3 + 1 = 4 misses with one left means the limit is
        // five, and the count outlives the reopened screen.
        assertEquals("密码错误，还可以再输入1次", ((TextView) verify.findViewById(R.id.text_tip)).getText().toString());
        assertFalse(verify.isFinishing());
        // The fifth miss starts login with type_from gesture_verify and clears the token.
        draw(verify, 1, 4, 7, 8);
        Intent out = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), out.getComponent().getClassName());
        assertEquals("gesture_verify", out.getStringExtra("type_from"));
        assertTrue(session.getToken().isEmpty());
    }

    // ---------------------------------------------------------------- steps

    /** Registers a new user with login password 111111 through the register screen; the session keeps its token. */
    private void register(String phone) {
        RegistActivity regist = Robolectric.buildActivity(RegistActivity.class).setup().get();
        type(regist, R.id.et_regist_phone, phone);
        // The toast is read only to wait for the send reply, so the code exists before smsCode
        // asks for it.
        tap(regist, R.id.tv_get_regist_verify_code);
        type(regist, R.id.et_identify_code, server.smsCode(phone));
        type(regist, R.id.et_password, "111111");
        ((CheckBox) regist.findViewById(R.id.cb_agree_protocol)).setChecked(true);
        click(regist, R.id.btn_regist_now);
        Backend.await(regist::isFinishing);
        // Consumes the MainActivity intent, so callers start with no pending screen.
        assertEquals(MainActivity.class.getName(), next());
    }

    /** On the phone check the last click opened: SMS code, then the new password typed twice. */
    private void resetBySms(String phone, String password) {
        PhoneVerifyActivity verify = Backend.follow();
        // With the phone field empty, the code button refuses with a toast.
        assertEquals(app.getString(R.string.null_phone), tap(verify, R.id.tv_get_identifying_code));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); // no code was asked for: no countdown either
        assertTrue(verify.findViewById(R.id.tv_get_identifying_code).isEnabled());
        type(verify, R.id.et_verify_phone, phone);
        assertEquals(app.getString(R.string.send_autocode_success), tap(verify, R.id.tv_get_identifying_code));
        type(verify, R.id.et_identifying_code, server.smsCode(phone));
        click(verify, R.id.btn_next_step);
        ResetPasswordActivity reset = Backend.follow();
        type(reset, R.id.et_password_first, password);
        // A second entry that differs by one trailing digit is refused.
        type(reset, R.id.et_password_second, password + "1");
        assertEquals("两次输入的密码不一致", tap(reset, R.id.btn_regist_now));
        type(reset, R.id.et_password_second, password);
        assertEquals(app.getString(R.string.reset_success), tap(reset, R.id.btn_regist_now));
        assertTrue(reset.isFinishing());
    }

    /**
     * Types the old password and then the new one twice, and returns the toast the change leads
     * to.
     */
    private String changePassword(ResetTransPasswordActivity change, String old, String password) {
        type(change, R.id.et_password_old, old);
        type(change, R.id.et_password_first, password);
        type(change, R.id.et_password_second, password);
        return tap(change, R.id.btn_regist_now);
    }

    /**
     * Returns the toast, for taps that keep the user on the login screen.
     */
    private String submit(LoginActivity login, String phone, String password) {
        type(login, R.id.et_login_phone, phone);
        type(login, R.id.et_login_password, password);
        return tap(login, R.id.btn_login_now);
    }

    /**
     * For logins that succeed: waits for the screen to finish instead of reading a toast, since
     * success shows no error to wait for.
     */
    private void logIn(LoginActivity login, String phone, String password) {
        type(login, R.id.et_login_phone, phone);
        type(login, R.id.et_login_password, password);
        click(login, R.id.btn_login_now);
        Backend.await(login::isFinishing);
    }

    /** A later launch, logged in: the splash opens the gesture check. */
    private GestureVerifyActivity launch() {
        // An ACTION_MAIN intent without the launcher category; the splash is built here but never
        // followed itself.
        Robolectric.buildActivity(WelcomeActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        // Three seconds of main-looper time let the splash start its next screen before follow
        // reads it.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        return Backend.follow();
    }

    /** Draws through the given dots (1-9) with the finger on the gesture view. */
    private void draw(Activity screen, int... dots) {
        // The container holds the drawing layer and the dot grid side by side; the touches go to
        // the line, while the grid supplies the dots' positions.
        ViewGroup box = (ViewGroup) screen.findViewById(R.id.gesture_container);
        GestureDrawline line = null;
        GestureContentView grid = null;
        for (int i = 0; i < box.getChildCount(); i++) {
            View child = box.getChildAt(i);
            if (child instanceof GestureDrawline) {
                line = (GestureDrawline) child;
            } else if (child instanceof GestureContentView) {
                grid = (GestureContentView) child;
            }
        }
        long t = SystemClock.uptimeMillis();
        // One event more than there are dots: DOWN on the first dot, MOVE on each later one, and
        // UP on the last dot again. For 1, 2, 3, 6 that gives DOWN@1, MOVE@2, MOVE@3, MOVE@6,
        // UP@6.
        for (int i = 0; i <= dots.length; i++) {
            // Dot n is grid child n-1; the min keeps the final UP event on the last dot.
            View dot = grid.getChildAt(dots[Math.min(i, dots.length - 1)] - 1);
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == dots.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Events are 50ms apart and aimed at the centre of the dot's bounds in the grid.
            line.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, action,
                    (dot.getLeft() + dot.getRight()) / 2f, (dot.getTop() + dot.getBottom()) / 2f, 0));
        }
        // Runs what the finished pattern posts, such as tip changes and toasts, before the caller
        // checks them.
        ShadowLooper.idleMainLooper();
    }

    // ---------------------------------------------------------------- user actions

    private static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    /** Clicks as a user does, not faster than the app's double-click guard (on wall time) lets through. */
    private static void click(Activity screen, int id) {
        try {
            // Sleeps until 550ms of wall time have passed since the previous click; the first
            // click waits only if a click came just before it.
            Thread.sleep(Math.max(0, lastClick + 550 - System.currentTimeMillis()));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        lastClick = System.currentTimeMillis();
        screen.findViewById(id).performClick();
    }

    /** Clicks and returns the toast the user reads, waiting for the server's answer when one is asked. */
    private static String tap(Activity screen, int id) {
        // Cleared first so a toast from an earlier step is not taken for this click's answer; a
        // click that shows no toast makes the await time out.
        ShadowToast.reset();
        click(screen, id);
        Backend.await(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    private String next() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Null when the app started nothing; each call consumes one intent.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** The user's record on the server (read under its lock). */
    private JSONObject userOf(String phone) throws Exception {
        // Returns the live record, not a copy, so a put on it changes the server's data, as the
        // paypwd setup does. With duplicate phones the last match wins, and null means no match.
        synchronized (server) {
            JSONObject found = null;
            for (int i = 0; i < server.db.getJSONArray("users").length(); i++) {
                JSONObject u = server.db.getJSONArray("users").getJSONObject(i);
                if (phone.equals(u.getString("phone"))) {
                    found = u;
                }
            }
            return found;
        }
    }
}

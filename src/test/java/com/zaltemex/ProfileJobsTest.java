/*
 * Exercises account opening, personal info and nickname, the More screen, feedback, and app update
 * under Robolectric, each starting from the activity the app itself would launch. Tests register
 * fresh phones through register(), which posts to the same server the app calls, then read results
 * back from server.db while holding the server's lock. click() spaces real clicks by wall-clock
 * time so the app's double-click guard never drops one, and idles the main looper so posted work
 * runs before the checks. Activities started for result are built by hand from the recorded
 * intent, and their result is handed back with receiveResult.
 */
package com.zaltemex;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.zaltemex.activity.ChattingActivity;
import com.zaltemex.activity.MainActivity;
import com.zaltemex.activity.MessageActivity;
import com.zaltemex.activity.MoreActivity;
import com.zaltemex.activity.MyInfoSettingActivity;
import com.zaltemex.activity.MyQRCodeActivity;
import com.zaltemex.activity.OpenAccountActivity;
import com.zaltemex.activity.PersonalInfoActivity;
import com.zaltemex.activity.SetNicknameActivity;
import com.zaltemex.model.Profile;
import com.zaltemex.service.UpdateService;
import com.zaltemex.stub.BackendServer;
import com.zaltemex.util.UserPrefs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;

import static com.zaltemex.Backend.post;
import static com.zaltemex.BrowseJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Open account, personal info, more, feedback and app update, each from the screen the app opens. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    private BackendServer server;
    /**
     * The Robolectric application, used for started intents, services, system managers and prefs.
     */
    private Application app;

    @Before
    public void setUp() {
        // No sign-in here: each test signs in itself, or not at all.
        server = Backend.start();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void forcedOpenAccountChecksFieldsAndOpensTheCustodyAccount() throws Exception {
        // A phone with no opened custody account, so MainActivity must push the open-account
        // screen first.
        String phone = register("13900000221");
        Backend.signIn(phone);
        Robolectric.buildActivity(MainActivity.class).setup();
        // The first activity MainActivity starts must be the forced open-account screen.
        Intent forced = shadowOf(app).getNextStartedActivity();
        assertEquals(OpenAccountActivity.class.getName(), forced.getComponent().getClassName());
        Activity a = Robolectric.buildActivity(OpenAccountActivity.class, forced).setup().get();
        Spinner provinces = a.findViewById(R.id.sp_provinces), cities = a.findViewById(R.id.sp_cities);
        Backend.await(() -> cities.getAdapter() != null && cities.getAdapter().getCount() == 1); // 北京
        View submit = a.findViewById(R.id.btn_open_account);

        // Each empty required field gets its own toast, in a fixed order: card number, holder
        // name, ID number, then bank; filling one moves the toast on to the next.
        assertEquals(a.getString(R.string.please_enter_card_num), clickForToast(submit));
        type(a, R.id.et_card_num, "6222020200998877665");
        assertEquals(a.getString(R.string.enter_card_holder_name), clickForToast(submit));
        type(a, R.id.et_card_holder_name, "张无忌");
        assertEquals(a.getString(R.string.enter_identification_num), clickForToast(submit));
        type(a, R.id.et_card_holder_id, "110101199202023456");
        assertEquals(a.getString(R.string.choose_deposit_bank), clickForToast(submit));

        provinces.setSelection(4); // 广东
        Backend.await(() -> cities.getAdapter().getCount() == 2);
        cities.setSelection(1); // 深圳
        ((Spinner) a.findViewById(R.id.sp_bank)).setSelection(1); // 中国工商银行
        // Runs the spinners' selection callbacks that setSelection posted, so the chosen province,
        // city and bank are in place before submitting.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // A login password the server rejects; the submit button is re-enabled once the request
        // ends, and only an error toast follows.
        type(a, R.id.et_login_password, "000000");
        type(a, R.id.et_transaction_password, "112233");
        click(submit);
        Backend.await(() -> submit.isEnabled());
        assertEquals("登录密码错误", ShadowToast.getTextOfLatestToast());

        provinces.setSelection(3); // 浙江: the city row stays second, now 宁波
        Backend.await(() -> "杭州市".equals(((Profile) cities.getAdapter().getItem(0)).getLocation()));
        // The password register() set, so this submission goes through and the screen finishes.
        type(a, R.id.et_login_password, "123456");
        click(submit);
        Backend.await(a::isFinishing);
        assertEquals("1", new UserPrefs(app).getOpenAccountStatus());
        synchronized (server) {
            JSONObject u = user(phone);
            assertEquals(1, u.getInt("fuiou_status"));
            assertEquals("张无忌", u.getString("realname"));
            assertEquals("112233", u.getString("paypwd"));
            // The stored bank record takes the card number, the chosen bank's code, and the
            // province and city ids of the second selection, checked as exact JSON.
            assertEquals("{\"account\":\"6222020200998877665\",\"bank\":\"0102\",\"prov_id\":\"330\",\"city_id\":\"402\"}",
                    u.getJSONObject("bank").toString());
        }
        Robolectric.buildActivity(MainActivity.class).setup();
        // Drains every intent the second MainActivity launch started; none may be the open-account
        // screen once the account is open.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertFalse(OpenAccountActivity.class.getName().equals(i.getComponent().getClassName()));
        }
    }

    @Test
    public void personalInfoNicknameAndQrCode() throws Exception {
        String phone = register("13900000222");
        // Opens the account with a direct server call, so this test starts from an opened,
        // verified user.
        JSONObject opened = post("user/realnameCertification.html", "token", server.tokenOf(phone), "realname", "张三丰",
                "card_id", "110101199001015678", "capAcntNo", "6222020200112200001", "parent_bank_id", "0102",
                "prov_id", "110", "city_id", "101", "lpassword", "123456", "password", "112233");
        assertEquals("00", opened.getString("resultCode"));
        Backend.signIn(phone);
        String code;
        synchronized (server) {
            // The invite code is read under the lock to build the URL the QR code must carry.
            code = user(phone).getString("invite_code");
        }

        MyInfoSettingActivity settings = Robolectric.buildActivity(MyInfoSettingActivity.class).setup().get();
        // With no nickname set, the phone number is shown in its place.
        assertEquals(phone, text(settings, R.id.tv_nickname));
        // This row only toasts R.string.wait_for_develop.
        assertEquals(settings.getString(R.string.wait_for_develop), clickForToast(settings.findViewById(R.id.ll_member_center)));

        click(settings.findViewById(R.id.ll_my_qr_code));
        Activity qr = Backend.follow();
        assertTrue(qr instanceof MyQRCodeActivity);
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.iv_my_qr_code)).getDrawable()).getBitmap();
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            // Alpha is the top byte, read unsigned with >>> 24, so a clear pixel 0x00000000
            // becomes opaque white 0xFFFFFFFF and the reader sees dark modules on white.
            pixels[i] = pixels[i] >>> 24 == 0 ? 0xFFFFFFFF : pixels[i]; // unset cells are clear: the white page shows
        }
        // PURE_BARCODE tells ZXing the image holds only the code, so it reads the modules directly
        // instead of searching for finder patterns.
        String encoded = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
        // The register URL carries the invite code as standard Base64, e.g. a code "ABC" gives
        // u=QUJD.
        assertEquals("http://www.lender.example/mobile/register.html?u="
                + Base64.getEncoder().encodeToString(code.getBytes(StandardCharsets.UTF_8)), encoded);

        click(settings.findViewById(R.id.ll_nickname));
        Activity info = Backend.follow();
        assertTrue(info instanceof PersonalInfoActivity);
        Backend.await(() -> text(info, R.id.tv_phone_verification).length() > 0);
        // The phone keeps its first three and last four digits.
        assertEquals("139****0222", text(info, R.id.tv_phone_verification));
        // Only the first character of the name is kept, and the ID keeps its first six and last
        // four digits, e.g. 110101199001015678 gives 110101*****5678.
        assertEquals("张**(110101*****5678)", text(info, R.id.tv_realname_authentication));
        assertEquals(info.getString(R.string.account_tip6), text(info, R.id.tv_nickname));

        click(info.findViewById(R.id.ll_set_nickname));
        ShadowActivity.IntentForResult forResult = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(SetNicknameActivity.class.getName(), forResult.intent.getComponent().getClassName());
        Activity back = Robolectric.buildActivity(SetNicknameActivity.class, forResult.intent).setup().get();
        // The header back button finishes the nickname screen without changing anything.
        click(back.findViewById(R.id.layout_activity_headview_left_first_button));
        assertTrue(back.isFinishing());

        Activity nick = Robolectric.buildActivity(SetNicknameActivity.class, forResult.intent).setup().get();
        EditText edit = nick.findViewById(R.id.et_nickname);
        edit.setText("阿");
        // One character is not enough: the button still shows R.string.have_not_set.
        assertEquals(nick.getString(R.string.have_not_set), text(nick, R.id.btn_set_nickname));
        edit.setText("一二三四五六七八九十");
        // The cursor goes to the end so the append lands after the tenth character; the eleventh
        // is refused with a toast and the text stays ten long.
        edit.setSelection(10);
        edit.append("多");
        assertEquals("不能长于10个字", ShadowToast.getTextOfLatestToast());
        assertEquals("一二三四五六七八九十", edit.getText().toString());
        edit.setText("阿明");
        assertEquals(nick.getString(R.string.set), text(nick, R.id.btn_set_nickname));
        click(nick.findViewById(R.id.btn_set_nickname));
        // Setting the nickname saves it on the server and finishes the screen.
        Backend.await(nick::isFinishing);
        synchronized (server) {
            assertEquals("阿明", user(phone).getString("nickname"));
        }
        // Forwards the nickname screen's result by hand; the info screen then shows the new name
        // and disables setting it again.
        shadowOf(info).receiveResult(forResult.intent, shadowOf(nick).getResultCode(), shadowOf(nick).getResultIntent());
        assertEquals("阿明", text(info, R.id.tv_nickname));
        assertFalse(info.findViewById(R.id.ll_set_nickname).isEnabled());
    }

    @Test
    public void moreDialsChatsAndLogsOut() throws Exception {
        Backend.signIn("13800000001");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main.findViewById(R.id.ll_my));
        // The page that holds the total-money view is the "my" page the tab click showed.
        View me = fragmentRoot(main, R.id.tv_money_all);
        // The back-payment figure containing a dot shows the amounts have loaded.
        Backend.await(() -> text(me, R.id.tv_invest_getback).contains("."));
        assertFalse("0".equals(text(me, R.id.tv_money_all)));

        click(me.findViewById(R.id.layout_activity_headview_right_image));
        // More is started for result, so its logout can be reported back to the main screen.
        ShadowActivity.IntentForResult forResult = shadowOf(main).getNextStartedActivityForResult();
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class, forResult.intent).setup().get();
        assertEquals(more.getString(R.string.exit_login), text(more, R.id.btn_exit_login));

        click(more.findViewById(R.id.ll_mobile));
        Intent dial = shadowOf(more).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The phone row opens the dialer with this number and does not place a call.
        assertEquals("tel:4000000000", dial.getDataString());

        click(more.findViewById(R.id.ll_online_service));
        Intent chat = shadowOf(more).getNextStartedActivity();
        assertEquals(ChattingActivity.class.getName(), chat.getComponent().getClassName());
        assertNotNull(Robolectric.buildActivity(ChattingActivity.class, chat).setup().get());

        click(more.findViewById(R.id.btn_exit_login));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(more.getString(R.string.make_sure_loginout), message(dialog));
        click(dialog.findViewById(R.id.dialog_message_confirm));
        assertTrue(more.isFinishing());
        // Confirming logout empties the stored token.
        assertEquals("", new UserPrefs(app).getToken());
        // Handing More's result back makes the "my" page reset to zeros and hide the back-payment
        // figure.
        shadowOf(main).receiveResult(forResult.intent, shadowOf(more).getResultCode(), shadowOf(more).getResultIntent());
        assertEquals("0", text(me, R.id.tv_money_all));
        assertEquals("0", text(me, R.id.tv_money_can_use));
        assertEquals(View.GONE, me.findViewById(R.id.tv_invest_getback).getVisibility());
    }

    @Test
    public void feedbackNeedsContactAndTextThenIsStored() throws Exception {
        Activity a = Robolectric.buildActivity(MessageActivity.class).setup().get();
        View commit = a.findViewById(R.id.btn_commit);
        // The contact field is checked before the suggestion text.
        assertEquals("请填写联系电话或邮箱", clickForToast(commit));
        type(a, R.id.et_phone_mail, "feedback@example.com");
        assertEquals("请填写您的建议", clickForToast(commit));
        // The nanoTime suffix makes the message unique, so the last feedback row can only be this
        // submission.
        String message = "希望增加夜间模式 " + System.nanoTime();
        type(a, R.id.et_sendsuggestion, message);
        click(commit);
        Backend.await(a::isFinishing);
        assertEquals(a.getString(R.string.ths_for_message), ShadowToast.getTextOfLatestToast());
        synchronized (server) {
            JSONArray all = server.db.getJSONArray("feedback");
            JSONObject last = all.getJSONObject(all.length() - 1);
            assertEquals(message, last.getString("message"));
            assertEquals("feedback@example.com", last.getString("phone"));
        }
    }

    @Test
    public void newerVersionOffersUpdateAndStartsTheDownload() throws Exception {
        // version(null, null) changes nothing and returns the current record, whose apkurl every
        // started download must carry.
        String apkUrl = version(null, null).getString("apkurl");
        // The app's own version: no update offered.
        Robolectric.buildActivity(MainActivity.class).setup();
        // A dialog could come late, so the test waits a fixed 1.5 s of wall time before asserting
        // none appeared.
        long end = System.currentTimeMillis() + 1500;
        Backend.await(() -> System.currentTimeMillis() > end);
        assertNull(ShadowDialog.getLatestDialog());

        // The original record is kept so the finally block can put it back for later tests.
        JSONObject saved = version("0.9.9", "1");
        try {
            // An older release with more parts: none either.
            Robolectric.buildActivity(MainActivity.class).setup();
            long later = System.currentTimeMillis() + 1500;
            Backend.await(() -> System.currentTimeMillis() > later);
            assertNull(ShadowDialog.getLatestDialog());

            // A newer version with isupdate "1" offers an optional update.
            version("9.9", "1");
            // Optional update on mobile data: a data warning comes first.
            Robolectric.buildActivity(MainActivity.class).setup();
            Backend.await(() -> ShadowDialog.getLatestDialog() != null);
            Dialog offer = ShadowDialog.getLatestDialog();
            assertEquals("有新的版本可用，您是否立刻更新？", message(offer));
            click(offer.findViewById(R.id.dialog_message_confirm));
            Dialog warning = ShadowDialog.getLatestDialog();
            assertEquals(app.getString(R.string.network_type_remind_text), message(warning));
            // Nothing downloads until the data warning is confirmed too.
            assertNull(shadowOf(app).getNextStartedService());
            click(warning.findViewById(R.id.dialog_message_confirm));
            assertService(apkUrl);

            // Forced update on Wi-Fi: not cancelable, downloads at once.
            version("9.9", "2");
            // Cleared so the next getLatestDialog cannot return a dialog from the previous launch.
            ShadowDialog.reset();
            // A connected Wi-Fi network, under which the forced update downloads without a data
            // warning.
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                    ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                            NetworkInfo.State.CONNECTED));
            Robolectric.buildActivity(MainActivity.class).setup();
            Backend.await(() -> ShadowDialog.getLatestDialog() != null);
            Dialog forced = ShadowDialog.getLatestDialog();
            assertEquals(app.getString(R.string.version_force_update_text), message(forced));
            assertFalse(shadowOf(forced).isCancelable());
            click(forced.findViewById(R.id.dialog_message_confirm));
            assertService(apkUrl);
        } finally {
            synchronized (server) {
                server.db.put("version", saved);
            }
        }
    }

    @Test
    public void updateServiceDownloadsWithProgressRefusesUnsignedAndCancels() throws Exception {
        String apkUrl = version(null, null).getString("apkurl");
        HttpURLConnection c = (HttpURLConnection) new URL(apkUrl).openConnection();
        // The file's size as the server reports it, to compare with the saved download.
        int size = c.getContentLength();
        c.disconnect();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(app, UpdateService.class).putExtra("apkUrl", apkUrl);

        // Start id 1; each later run uses a new one.
        ServiceController<UpdateService> done = Robolectric.buildService(UpdateService.class, intent).create().startCommand(0, 1);
        // Notification id 1111 carries the download's progress while it runs.
        assertEquals("正在下载示例应用新版本！", shadowOf(nm).getNotification(1111).tickerText);
        Backend.await(() -> shadowOf(done.get()).isStoppedBySelf());
        // The RemoteViews are applied to real views so the progress text can be read; a finished
        // download shows "100%".
        assertEquals("100%", text(shadowOf(nm).getNotification(1111).contentView.apply(app, null), R.id.tv_upgread));
        File[] files = new File(Environment.getExternalStorageDirectory(), "sampleapp/download").listFiles();
        assertEquals(1, files.length);
        assertEquals(size, files[0].length());
        assertNull(shadowOf(app).getNextStartedActivity()); // not signed like the app: not installed

        // Deleted so that exactly one file in the folder means the cancelled download wrote it.
        assertTrue(files[0].delete());
        ServiceController<UpdateService> cancelled;
        synchronized (server) { // the stand-in cannot answer before the user cancels
            cancelled = Robolectric.buildService(UpdateService.class, intent).create().startCommand(0, 2);
            // The cancel broadcast and the idle run while the server is locked, so the
            // notification is gone and the service has stopped before any bytes arrive.
            app.sendBroadcast(new Intent("downloadinterrupt"));
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertNull(shadowOf(nm).getNotification(1111));
            assertTrue(shadowOf(cancelled.get()).isStoppedBySelf());
        }
        File dir = new File(Environment.getExternalStorageDirectory(), "sampleapp/download");
        // Once the lock is released a partial file appears.
        Backend.await(() -> dir.listFiles().length == 1 && dir.listFiles()[0].length() > 0);
        Thread.sleep(300);
        // After a short wait the file is still at most 1024 bytes, so the download did not carry
        // on after the cancel.
        assertTrue(dir.listFiles()[0].length() <= 1024);

        // a download the server cannot give ends with a message, and its progress goes away
        ServiceController<UpdateService> failed = Robolectric.buildService(UpdateService.class,
                new Intent(app, UpdateService.class).putExtra("apkUrl", apkUrl + ".missing")).create().startCommand(0, 3);
        // A URL the server has no file for: the service stops itself, removes the notification and
        // toasts R.string.getdata_fail.
        Backend.await(() -> shadowOf(failed.get()).isStoppedBySelf());
        assertNull(shadowOf(nm).getNotification(1111));
        assertEquals(app.getString(R.string.getdata_fail), ShadowToast.getTextOfLatestToast());
    }

    // ---------------------------------------------------------------- helpers

    private void assertService(String apkUrl) {
        // Takes the next started service, so each call checks a different start.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(UpdateService.class.getName(), service.getComponent().getClassName());
        assertEquals(apkUrl, service.getStringExtra("apkUrl"));
    }

    /** Sets the stand-in's version record (when a name is given) and returns the one it had. */
    private JSONObject version(String name, String isupdate) throws Exception {
        synchronized (server) {
            // The live record is returned and a modified copy is put in its place, so the caller's
            // saved object stays as it was.
            JSONObject old = server.db.getJSONObject("version");
            if (name != null) {
                server.db.put("version", new JSONObject(old.toString()).put("versionname", name).put("isupdate", isupdate));
            }
            return old;
        }
    }

    /** Registers the phone as a user does (SMS code, then register) unless it exists already. */
    private String register(String phone) throws Exception {
        // Skipped when the phone already has a token, so the same phone can be used on every run;
        // the password set here is the one the open-account test later enters.
        if (server.tokenOf(phone) == null) {
            post("user/sendSms.html", "phone", phone);
            JSONObject r = post("user/register.html", "phone", phone, "password", "123456", "validCode",
                    server.smsCode(phone), "inviteusername", "");
            assertEquals("00", r.getString("resultCode"));
        }
        return phone;
    }

    /**
     * Returns the live row, not a copy; every caller holds the server's lock while using it, and a
     * missing phone fails the test.
     */
    private JSONObject user(String phone) throws Exception {
        JSONArray users = server.db.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (phone.equals(users.getJSONObject(i).getString("phone"))) {
                return users.getJSONObject(i);
            }
        }
        throw new AssertionError("no user " + phone);
    }

    /** The root of the fragment in the main screen that holds the view. */
    private static View fragmentRoot(Activity main, int id) {
        // Returns the first container child whose tree holds the id, i.e. the root of that
        // fragment's page.
        ViewGroup container = main.findViewById(R.id.main_fragment_container);
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i).findViewById(id) != null) {
                return container.getChildAt(i);
            }
        }
        throw new AssertionError("no fragment shows the view");
    }

    /**
     * Starts at class load time, so the first click also waits out a guarded tap from a class run
     * just before.
     */
    private static long lastClick = System.currentTimeMillis(); // the class run before may end with a guarded tap

    /** Clicks as a user does, no sooner than the app's double-click guard (wall time) lets a click through. */
    private static void click(View view) throws InterruptedException {
        // Sleeps until 550 ms after the previous click; if that click was at 1000 ms and it is now
        // 1200 ms, it sleeps 350 ms, and if more time has passed it sleeps 0.
        Thread.sleep(Math.max(0, lastClick + 550 - System.currentTimeMillis()));
        lastClick = System.currentTimeMillis();
        view.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static String clickForToast(View view) throws InterruptedException {
        // Cleared first so a click that shows no toast returns null instead of an earlier toast.
        ShadowToast.reset();
        click(view);
        return ShadowToast.getTextOfLatestToast();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.dialog_message_message)).getText().toString();
    }
}

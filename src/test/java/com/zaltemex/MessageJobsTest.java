/*
 * Exercises the invitation, mailbox, chat, VIP booking, web page and order screens against the
 * BackendServer returned by Backend.start. Each test signs in where needed, builds an activity,
 * waits through Backend.await until the data has arrived, then checks the views against the
 * server's db. The row helpers skip list headers and footers, and sharedText reads the chooser
 * intent the app started. Every read of server.db happens inside synchronized (server). Some tests
 * also check what the app wrote back, such as a mail marked read or a new appointment.
 */
package com.zaltemex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.zaltemex.activity.ChattingActivity;
import com.zaltemex.activity.InviteActivity;
import com.zaltemex.activity.LoginActivity;
import com.zaltemex.activity.MailItemActivity;
import com.zaltemex.activity.MailListActivity;
import com.zaltemex.activity.MessageActivity;
import com.zaltemex.activity.MyOrderListActivity;
import com.zaltemex.activity.ServiceOnlineAppointActivity;
import com.zaltemex.activity.WebActivity;
import com.zaltemex.model.Message;
import com.zaltemex.stub.BackendServer;
import com.zaltemex.util.AppUtils;
import com.zaltemex.util.DateUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

import static com.zaltemex.BrowseJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Invitations, the mailbox, the service chat, VIP booking, web pages and orders, as a user does them. */
@RunWith(RobolectricTestRunner.class)
public class MessageJobsTest {

    /**
     * Kept from setUp so tests can read the db behind the screens they drive.
     */
    private BackendServer server;

    @Before
    public void setUp() {
        server = Backend.start();
    }

    /** The row the list shows at this data position (after its header rows). */
    private static View row(ListView list, int i) {
        // The header count is added to map a data index to an adapter position, and passing null
        // as convertView makes the adapter build a fresh row view.
        return list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
    }

    private static int rows(ListView list) {
        // Counts data rows only. For example, an adapter count of 5 with one header and one footer
        // gives 3.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** The text the app handed to the share sheet. */
    private static String sharedText() {
        // The next started activity must be the chooser. The app's own share intent sits inside it
        // under EXTRA_INTENT, and the text comes from that inner intent.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Finds the user by phone and returns a copy made by a toString round trip, so assertions
     * cannot change the server's record. Returns null when no user matches.
     */
    private JSONObject user(String phone) throws Exception {
        synchronized (server) {
            JSONArray users = server.db.getJSONArray("users");
            for (int i = 0; i < users.length(); i++) {
                if (users.getJSONObject(i).getString("phone").equals(phone)) {
                    return new JSONObject(users.getJSONObject(i).toString());
                }
            }
        }
        return null;
    }

    @Test
    public void inviteShowsFiguresInviteesAndSharesRegisterLink() throws Exception {
        Backend.signIn("13800000001");
        InviteActivity invite = Robolectric.buildActivity(InviteActivity.class).setup().get();
        ListView list = (ListView) invite.findViewById(R.id.plv_invite);
        // Waits for three things: the earned figure has left "0", the list has an adapter, and at
        // least one invitee row exists. Only then are the figures read.
        Backend.await(() -> !text(invite, R.id.tv_has_get_).equals("0") && list.getAdapter() != null && rows(list) > 0);

        assertEquals("70.00", text(invite, R.id.tv_has_get_));
        assertTrue(Integer.parseInt(text(invite, R.id.tv_realname_authentication)) >= 1);
        assertTrue(Integer.parseInt(text(invite, R.id.tv_invite_invest)) >= 1);
        JSONObject friend = user("13700000003");
        boolean seen = false;
        for (int i = 0; i < rows(list); i++) {
            View r = row(list, i);
            // The list shows phones masked, keeping the first three and last four digits, so the
            // invitee is found by that masked form.
            if (text(r, R.id.tv_invite_phonenum).equals("137****0003")) {
                assertEquals("王五", text(r, R.id.tv_invite_name));
                assertEquals("50.00元", text(r, R.id.tv_my_jiangli));
                // The shown date must be the invitee's addtime from the db, formatted by
                // DateUtils.formatDate.
                assertEquals(DateUtils.formatDate(friend.getLong("addtime")), text(r, R.id.tv_invite_time));
                seen = true;
            }
        }
        assertTrue(seen);

        invite.findViewById(R.id.tv_go_invite).performClick();
        // The shared text must hold the register link whose u parameter is the inviter's phone in
        // AppUtils.encodeBase64 form.
        assertTrue(sharedText().contains("http://www.lending-app.example/mobile/register.html?u="
                + AppUtils.encodeBase64("13800000001")));
    }

    @Test
    public void mailboxListsMailsAndOpeningOneMarksItRead() throws Exception {
        Backend.signIn("13800000001");
        MailListActivity box = Robolectric.buildActivity(MailListActivity.class).setup().get();
        ListView list = (ListView) box.findViewById(R.id.plv_common);
        Backend.await(() -> rows(list) > 0);
        // The signed-in user has exactly three mails; the first and third rows are checked by
        // sender.
        assertEquals(3, rows(list));
        assertEquals("投资成功通知", text(row(list, 0), R.id.tv_mail_sender));
        assertEquals("回款通知", text(row(list, 2), R.id.tv_mail_sender));

        // The position passed is the header count, which is the first data row, so the click opens
        // the first mail.
        list.performItemClick(row(list, 0), list.getHeaderViewsCount(), 0);
        MailItemActivity mail = Backend.follow();
        assertEquals("投资成功通知", text(mail, R.id.tv_mail_name));
        assertTrue(text(mail, R.id.tv_mail_contant).contains("车贷宝ZM1601"));
        // Opening the mail must set status "1" on mail "91" in the server's db. The loop reads
        // under the server lock and returns false until that mail shows the new status.
        Backend.await(() -> {
            synchronized (server) {
                JSONArray mails = server.db.getJSONArray("mails");
                for (int i = 0; i < mails.length(); i++) {
                    if (mails.getJSONObject(i).getString("id").equals("91")) {
                        return mails.getJSONObject(i).getString("status").equals("1");
                    }
                }
            }
            return false;
        });
        // Unlike the failing case below, a readable mail keeps its screen open.
        assertFalse(mail.isFinishing());
    }

    @Test
    public void openingAnotherUsersMailFailsAndCloses() {
        Backend.signIn("13800000001");
        // The message is handed in as the "item" extra. The test expects loading it to fail, after
        // which the screen finishes and shows the getdata_fail toast.
        Message other = new Message();
        other.setId("欢迎注册");
        other.setContent("94");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MailItemActivity.class).putExtra("item", other);
        MailItemActivity mail = Robolectric.buildActivity(MailItemActivity.class, intent).setup().get();
        Backend.await(mail::isFinishing);
        assertEquals(mail.getString(R.string.getdata_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void chatAnswersQuestionsAndOffersMessageAndEvaluation() throws Exception {
        Backend.signIn("13800000001");
        ChattingActivity chat = Robolectric.buildActivity(ChattingActivity.class).setup().get();
        ListView list = (ListView) chat.findViewById(R.id.id_chat_listView);
        EditText input = (EditText) chat.findViewById(R.id.layout_send_msg_edit);

        // A quick-question chip only fills the input with its text; nothing is sent until the send
        // button is clicked.
        chat.findViewById(R.id.tv_withdraw_cash_time).performClick();
        assertEquals(chat.getString(R.string.withdraw_cash_time_1), input.getText().toString());
        input.setText("怎么充值？");
        chat.findViewById(R.id.btn_send_msg_send).performClick();
        // Each send adds two rows, the question and the reply, so the list grows from 2 to 4 after
        // the second send.
        Backend.await(() -> rows(list) == 2);
        assertEquals("怎么充值？", text(row(list, 0), R.id.chat_send_content));
        assertTrue(text(row(list, 1), R.id.chat_from_content).startsWith("充值通过存管银行支付网关完成"));

        input.setText("今天天气如何");
        chat.findViewById(R.id.btn_send_msg_send).performClick();
        Backend.await(() -> rows(list) == 4);
        // A question the server has no answer for gets the fallback reply.
        assertTrue(text(row(list, 3), R.id.chat_from_content).startsWith("抱歉，暂时没有找到相关答案"));

        ViewGroup menu = (ViewGroup) chat.findViewById(R.id.fl_menu);
        // The first menu entry opens MessageActivity. The second opens a dialog whose confirm
        // button shows a thank-you toast and dismisses the dialog.
        menu.getChildAt(0).performClick();
        assertEquals(MessageActivity.class.getName(),
                shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
        menu.getChildAt(1).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(chat.getString(R.string.bot_problem), text(dialog.getWindow().getDecorView(), R.id.dialog_message_message));
        dialog.findViewById(R.id.dialog_message_confirm).performClick();
        assertEquals(chat.getString(R.string.ths_for_message), ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void chatQuickQuestionAsksLoggedOutUserToLogIn() {
        // There is no sign-in here. The quick question must send the user to LoginActivity and
        // leave the input empty.
        ChattingActivity chat = Robolectric.buildActivity(ChattingActivity.class).setup().get();
        chat.findViewById(R.id.tv_vip_stronger).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", ((EditText) chat.findViewById(R.id.layout_send_msg_edit)).getText().toString());
    }

    /**
     * Read under the server lock, so the count is taken at a consistent point.
     */
    private int appointments() throws Exception {
        synchronized (server) {
            return server.db.getJSONArray("appointments").length();
        }
    }

    private static void book(Activity screen, String money, String days) throws Exception {
        // Waits 600 ms first, so the commit click is not dropped as coming too soon after an
        // earlier guarded click.
        Thread.sleep(600);
        ((EditText) screen.findViewById(R.id.et_appoint_money)).setText(money);
        ((EditText) screen.findViewById(R.id.et_appoint_deadline)).setText(days);
        screen.findViewById(R.id.btn_commit).performClick();
    }

    @Test
    public void vipBookingIsConfirmedAndRecorded() throws Exception {
        Backend.signIn("13800000001");
        ServiceOnlineAppointActivity vip = Robolectric.buildActivity(ServiceOnlineAppointActivity.class).setup().get();
        int before = appointments();
        book(vip, "50000", "90");
        // The confirm dialog repeats the entered amount before anything is recorded.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("约标金额：50000元", text(dialog.getWindow().getDecorView(), R.id.tv_bid_money));
        // Another wait, so the confirm click is not dropped as too quick after the commit click.
        Thread.sleep(600);
        dialog.getWindow().findViewById(R.id.tv_confirm).performClick();
        // Confirming finishes the screen, and the toast and a single new appointment must follow.
        Backend.await(vip::isFinishing);
        assertEquals("恭喜约标成功，请等待客服与您联系", ShadowToast.getTextOfLatestToast());
        assertEquals(before + 1, appointments());
        synchronized (server) {
            JSONArray all = server.db.getJSONArray("appointments");
            // The appended record is the last one, and it must carry user id "1", the amount 50000
            // and the term "90".
            JSONObject last = all.getJSONObject(all.length() - 1);
            assertEquals("1", last.getString("user_id"));
            assertEquals(50000, last.getDouble("money"), 0);
            assertEquals("90", last.getString("day"));
        }
    }

    @Test
    public void vipBookingRefusesSmallAmountOrNoTerm() throws Exception {
        Backend.signIn("13800000001");
        ServiceOnlineAppointActivity vip = Robolectric.buildActivity(ServiceOnlineAppointActivity.class).setup().get();
        int before = appointments();
        // 29999 is refused with product_tip12, while 30000 gets past the amount check and only
        // fails on the empty term. So the lowest amount accepted is 30000.
        book(vip, "29999", "90");
        assertEquals(vip.getString(R.string.product_tip12), ShadowToast.getTextOfLatestToast());
        book(vip, "30000", "");
        assertEquals(vip.getString(R.string.enter_bid_deadline), ShadowToast.getTextOfLatestToast());
        // Neither refusal opens a dialog or writes an appointment.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(before, appointments());
        book(vip, "30000000000", "90"); // a sum too large for an int is still confirmed
        assertEquals("约标金额：30000000000元",
                text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_bid_money));
    }

    /**
     * Builds a WebActivity from the intent and returns its WebView, so the loaded URL or data can
     * be read from the shadow.
     */
    private static WebView web(Intent intent) {
        WebActivity page = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        return (WebView) page.findViewById(R.id.activity_web_webview);
    }

    /**
     * Wraps a page URL and title in the extras WebActivity reads.
     */
    private static Intent page(String url, String title) {
        return new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra("url", url).putExtra("title", title);
    }

    @Test
    public void webPagesLoadTheirUrlsShareInvitesAndShowGatewayHtml() throws Exception {
        Backend.signIn("13800000001");
        String[] urls = {"http://www.lender.example/android/account/about.html",
                "http://www.lender.example/android/account/safe.html",
                "https://www.p2p-platform.example/protocol.html",
                "http://www.lendingsite.example/huodong/glory.html?uid=1"};
        for (String url : urls) {
            // Each page must load exactly the URL it was given, and opening the same URL directly
            // must answer 200.
            assertEquals(url, shadowOf(web(page(url, "页面"))).getLastLoadedUrl());
            assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
        }

        WebView glory = web(page(urls[3], "年终-王者争霸"));
        // Handing the WebView client an invite link must open the share chooser with a register
        // link built from AppUtils.encodeBase64 of "1".
        shadowOf(glory).getWebViewClient().shouldOverrideUrlLoading(glory, "http://www.loanservice.example/invite.html");
        assertTrue(sharedText().contains("http://www.loanservice.example/mobile/register.html?u=" + AppUtils.encodeBase64("1")));
        // Any other link is loaded in place in the same WebView.
        shadowOf(glory).getWebViewClient().shouldOverrideUrlLoading(glory, "http://www.lender.example/android/account/safe.html");
        assertEquals("http://www.lender.example/android/account/safe.html", shadowOf(glory).getLastLoadedUrl());

        // With type_from "recharge", the url extra is raw HTML, and it must reach loadData
        // unchanged.
        String html = "<html><body><p>订单号：1001</p><p>状态：未支付</p></body></html>";
        WebView gateway = web(new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra("url", html).putExtra("type_from", "recharge"));
        assertEquals(html, shadowOf(gateway).getLastLoadData().data);
    }

    @Test
    public void myOrdersShowsItsOrders() {
        // No sign-in and no wait: the order list must already hold its three rows when setup
        // returns.
        MyOrderListActivity orders = Robolectric.buildActivity(MyOrderListActivity.class).setup().get();
        ListView list = (ListView) orders.findViewById(R.id.plv_common);
        assertEquals(3, rows(list));
        View first = row(list, 0);
        assertEquals("荣耀 note8 4GB+128GB", text(first, R.id.tv_order_name));
        assertEquals("待发货", text(first, R.id.tv_order_status));
        assertEquals("已发货", text(row(list, 1), R.id.tv_order_status));
    }
}

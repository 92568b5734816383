/*
 * Drives the account screen by its visible labels. tap finds a button by its text, type fills a
 * form field found by text or hint, and settle waits on the request executor and drains the main
 * looper until the activity is no longer busy, so each step sees the finished result. Assertions
 * read the form's non-button lines, the status line and the session in SessionStore. Tests log in
 * or register through the API client first. They then walk registration, the captcha screen,
 * password reset, plan purchase, orders, tickets, logout and the back key against the panel
 * server.
 */
package io.mi1980.poc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import app.AppTestBase;
import app.account.SessionStore;
import app.account.TurnstileBridge;
import app.panel.ApiClient;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import panelserver.PanelServer;

/** The account screen's jobs, tapped through its menu and forms against the panel stand-in. */
public class AccountActivityTest extends AppTestBase {
    /**
     * Set by open(); settle, tap, type and shown all read it, so open() must run first.
     */
    private AccountActivity activity;

    private AccountActivity open() {
        // setup() takes the activity through creation and resume, so its menu is built before the
        // first tap.
        activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
        return activity;
    }

    private void loggedIn() throws Exception {
        // Logs in through a separate ApiClient; a screen opened afterwards finds the saved
        // session.
        new ApiClient(context, 7).login(PanelServer.DEMO_EMAIL, PanelServer.DEMO_PASSWORD);
    }

    /** Runs the request executor and the UI thread until no request is running. */
    private void settle() throws Exception {
        // Repeats while busy is set, because a finished request can leave another one running.
        do {
            // Waits up to 20 seconds for an empty task on the activity's executor, then runs the
            // main looper so posted results reach the views.
            activity.executor.submit(() -> { }).get(20, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        } while (activity.busy);
    }

    /**
     * Depth-first search for the first view of the given type whose text, or else whose hint,
     * equals text; returns null when none matches.
     */
    private <T extends View> T find(Class<T> type, String text, ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // Only TextViews can match, which covers both Button and EditText and lets text and
            // hint be read.
            if (type.isInstance(child) && child instanceof TextView && (text.equals(((TextView) child).getText().toString())
                    || text.equals(String.valueOf(((TextView) child).getHint())))) return type.cast(child);
            if (child instanceof ViewGroup) {
                T found = find(type, text, (ViewGroup) child);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void tap(String label) throws Exception {
        // Buttons are looked for in the whole content, fields only in the form.
        Button button = find(Button.class, label, activity.contentLayout);
        // The failure message carries the form's lines, to show which screen was up.
        assertNotNull(label + " in " + shown(), button);
        button.performClick();
        settle();
    }

    private void type(String hint, String text) {
        EditText field = find(EditText.class, hint, activity.formLayout);
        assertNotNull(hint + " in " + shown(), field);
        field.setText(text);
    }

    /**
     * Presses the positive button of the latest AlertDialog, then settles for the request it
     * starts.
     */
    private void confirmDialog() throws Exception {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** The form's lines, one string. */
    private String shown() {
        // Buttons are skipped, so assertions see the form's text lines and not the labels of
        // actions.
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < activity.formLayout.getChildCount(); i++) {
            View child = activity.formLayout.getChildAt(i);
            if (child instanceof TextView && !(child instanceof Button)) text.append(((TextView) child).getText()).append('\n');
        }
        return text.toString();
    }

    private String status() {
        return activity.statusText.getText().toString();
    }

    private boolean hasSession() {
        // A fresh store reads what the app saved; any auth data counts as a session.
        return new SessionStore(context).getAuthData() != null;
    }

    /** Fills the registration form up to the email code, which the panel "sends" to its log. */
    private void fillRegistration(String email) throws Exception {
        tap("注册账户");
        type("邮箱", email);
        type("密码（至少 8 位）", "reg-pass-123");
        type("确认密码", "reg-pass-123");
        tap("发送邮箱验证码");
        assertEquals("验证码已发送，请查收邮箱", status());
        // The code is read from the server's record for that address, so the send above must
        // succeed first.
        type("邮箱验证码（必填）", server.emailCodes.get(email));
        // The terms box is found by its label and ticked directly, without a click.
        find(CheckBox.class, "我已阅读并同意服务条款", activity.formLayout).setChecked(true);
    }

    @Test
    public void registersWithTheEmailCode() throws Exception {
        open();
        // A nanoTime suffix gives each run an address of its own.
        fillRegistration("reg" + System.nanoTime() + "@example.com");
        tap("确认注册");
        assertTrue(status(), status().startsWith("注册成功，已登录。"));
        assertTrue(hasSession());
    }

    @Test
    public void registersThroughTheCaptchaScreenWhenTheConfigAsks() throws Exception {
        // With Turnstile turned on in the guest config, confirming registration opens the captcha
        // screen first.
        server.guestConfig.put("is_turnstile", 1).put("turnstile_site_key", "site-key-1");
        try {
            open();
            fillRegistration("cap" + System.nanoTime() + "@example.com");
            tap("确认注册");
            // The captcha screen is started for a result with request code 1908.
            ShadowActivity.IntentForResult captcha = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(1908, captcha.requestCode);
            // The captcha screen is built from the intent it was started with.
            TurnstileActivity page = Robolectric.buildActivity(TurnstileActivity.class, captcha.intent).setup().get();
            // Its WebView is the first child of the content view.
            WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
            ((TurnstileBridge) shadowOf(web).getJavascriptInterface("MI1980")).done("widget-token");
            // The captcha screen's result is handed back to the account screen, which then
            // finishes the registration.
            shadowOf(activity).receiveResult(captcha.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
            settle();
            assertTrue(status(), status().startsWith("注册成功，已登录。"));
            assertTrue(hasSession());
        } finally {
            // Restored in finally so that later tests see Turnstile off even if an assertion
            // fails.
            server.guestConfig.put("is_turnstile", 0).put("turnstile_site_key", "");
        }
    }

    @Test
    public void resetsThePassword() throws Exception {
        String email = "reset" + System.nanoTime() + "@example.com";
        open();
        // Registers directly through the activity's auth object with the emailed code, skipping
        // the form.
        activity.auth.sendEmailVerify(0, email);
        activity.auth.register(email, "old-pass-123", server.emailCodes.get(email), "", true, null);
        // Clears the session the registration left behind, so the reset runs logged out.
        new SessionStore(context).clearAll();

        tap("找回密码");
        type("注册邮箱", email);
        tap("发送找回验证码");
        assertEquals("验证码已发送，请查收邮箱", status());
        type("新密码（至少 8 位）", "new-pass-456");
        type("确认新密码", "new-pass-456");
        type("找回密码验证码（六位）", server.emailCodes.get(email));
        tap("确认重置密码");
        assertEquals("密码已重置，请返回连接页重新登录", status());
        // A separate client can log in with the new password.
        new ApiClient(context, 7).login(email, "new-pass-456");
        assertTrue(hasSession());
    }

    @Test
    public void showsTheAccountStatus() throws Exception {
        loggedIn();
        open();
        tap("账户状态");
        assertTrue(shown(), shown().contains("邮箱：" + PanelServer.DEMO_EMAIL));
        assertTrue(shown(), shown().contains("当前套餐：基础套餐"));
    }

    @Test
    public void buysAPlanWithACouponAndOpensTheOrder() throws Exception {
        loggedIn();
        open();
        tap("套餐商店（只读）");
        assertTrue(shown(), shown().contains("月付：CNY 10.00"));
        tap("购买月付");
        // SAVE10 takes the monthly price from 10.00 to 9.00, as the order detail shows below.
        type("优惠码（可选）", "SAVE10");
        tap("确认创建订单");
        // Accepts the order confirmation dialog; the screen then opens the new order.
        confirmDialog();
        assertTrue(shown(), shown().contains("套餐：基础套餐"));
        assertTrue(shown(), shown().contains("状态：待支付"));
        assertTrue(shown(), shown().contains("应付：CNY 9.00"));
    }

    @Test
    public void paysCancelsAndRefreshesAnOrder() throws Exception {
        loggedIn();
        open();
        // The order for plan 2 is created directly, so the list holds one known trade number at
        // 25.00.
        String tradeNo = activity.auth.createOrder(2, "month_price", "", true);
        tap("我的订单");
        assertTrue(shown(), shown().contains("订单 " + tradeNo + " · 待支付 · CNY 25.00"));
        tap("查看此订单");
        assertTrue(shown(), shown().contains("订单：" + tradeNo));

        tap("选择支付方式");
        tap("支付宝扫码");
        // The QR payment shows a pay link ending in the trade number.
        assertTrue(shown(), shown().contains("https://qr.pay.example.com/unpaid/" + tradeNo));
        tap("复制二维码内容");
        // Copying puts the same text on the clipboard.
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService("clipboard");
        assertEquals("https://qr.pay.example.com/unpaid/" + tradeNo, clipboard.getPrimaryClip().getItemAt(0).getText());
        tap("刷新订单状态");
        assertTrue(shown(), shown().contains("状态：待支付"));

        tap("选择支付方式");
        tap("银行卡");
        tap("打开支付网关");
        // The gateway opens as a started activity whose data is the cashier URL.
        Intent gateway = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://pay.example.com/cashier/" + tradeNo, gateway.getDataString());
        tap("返回订单详情");

        tap("取消订单");
        confirmDialog();
        assertTrue(shown(), shown().contains("状态：已取消"));
        // A cancelled order no longer offers a payment method.
        assertNull(find(Button.class, "选择支付方式", activity.formLayout));
        tap("刷新此订单");
        assertTrue(shown(), shown().contains("状态：已取消"));
        tap("返回订单列表");
        assertTrue(shown(), shown().contains("订单 " + tradeNo + " · 已取消"));
    }

    @Test
    public void opensRepliesToAndClosesATicket() throws Exception {
        loggedIn();
        open();
        tap("我的工单");
        tap("新建工单");
        // A unique subject keeps this ticket apart from others in the list.
        String subject = "无法连接 " + System.nanoTime();
        type("工单主题", subject);
        type("问题描述", "香港节点超时");
        tap("确认提交工单");
        assertEquals("工单列表已更新", status());
        assertTrue(shown(), shown().contains("处理中 · " + subject));

        tap("查看工单");
        assertTrue(shown(), shown().contains(subject));
        assertTrue(shown(), shown().contains("我：香港节点超时"));
        type("回复内容", "换了日本节点也一样");
        tap("提交回复");
        assertTrue(shown(), shown().contains("我：换了日本节点也一样"));
        tap("关闭工单");
        // A closed ticket has no reply button.
        assertNull(find(Button.class, "提交回复", activity.formLayout));
        tap("返回工单列表");
        assertTrue(shown(), shown().contains("已关闭 · " + subject));
    }

    @Test
    public void logsOutAndStopsTheTunnel() throws Exception {
        loggedIn();
        open();
        tap("退出账户");
        confirmDialog();
        assertEquals("已退出", status());
        assertFalse(hasSession());
        // Logout also stops TunService, seen as the next stopped service.
        assertEquals(TunService.class.getName(),
                shadowOf(activity).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void backWaitsForTheRunningRequest() throws Exception {
        loggedIn();
        open();
        // Clicked without settle, so the request is still running when back is pressed.
        find(Button.class, "账户状态", activity.contentLayout).performClick();
        activity.onBackPressed();
        // Back is held while busy: the activity stays open and shows a wait notice.
        assertFalse(activity.isFinishing());
        assertEquals("请求正在完成，请稍候；不会自动重试", status());
        settle();
        // Once the request has settled, the screen's own back button finishes the activity.
        tap("返回连接页");
        assertTrue(activity.isFinishing());
    }
}

/*
 * Builds an account screen for registration, password recovery, account status, plans, orders and
 * tickets, and runs each network request in the background. Every menu button goes through
 * GuardedClickListener, and requests go through runRequest. runRequest lets only one request run
 * at a time: it sets the busy flag, disables every tracked button, reads and decrypts the stored
 * session, and queues an AccountTaskRunnable on a single-thread executor. Input fields for an
 * action go into formLayout, which clearMenu empties together with the matching buttons.
 */
package io.mi1980.poc;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.account.AccountActionTask;
import app.account.AccountResponseHandler;
import app.account.AccountTaskRunnable;
import app.account.ApiRequests;
import app.account.ButtonParentPredicate;
import app.account.GuardedClickListener;
import app.account.OrderStepTask;
import app.account.ResultCallback;
import app.account.SessionStore;
import app.account.ThrowingSupplier;
import app.account.TicketTask;

import app.channel.ChannelDispatcher;

import app.panel.PanelClient;
import app.panel.ApiClient;

import io.flutter.plugin.editing.Api26Helper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AccountActivity extends Activity {
    /**
     * A single thread runs queued requests one after another in the order they were submitted, off
     * the UI thread.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Every button made by addMenuButton is tracked here, so runRequest can disable all of them at
     * once.
     */
    public final ArrayList<Button> buttons = new ArrayList<>();
    public PanelClient auth;
    public ApiRequests orderApi;
    public LinearLayout contentLayout;
    public LinearLayout formLayout;
    public TextView statusText;
    public String currency = "";
    public boolean agreed;
    public boolean busy;
    public String emailCode;
    public String email;
    public String password;
    public String inviteCode;
    public long codeCooldownUntil;

    @Override
    public final void onCreate(Bundle state) {
        super.onCreate(state);
        // FLAG_SECURE keeps the window out of screenshots and recent-apps previews.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        this.auth = new PanelClient(this, new ApiClient(this, 7));
        // This client is separate from the one given to auth, even though both are built with the
        // same arguments.
        this.orderApi = new ApiRequests(new ApiClient(this, 7), 1);
        ScrollView scroll = new ScrollView(this);
        this.contentLayout = new LinearLayout(this);
        this.contentLayout.setOrientation(LinearLayout.VERTICAL);
        // Converts 20 dp to pixels. For example, a density of 2.0 gives 40 px on each side.
        int padding = (int) (20.0f * getResources().getDisplayMetrics().density);
        this.contentLayout.setPadding(padding, padding, padding, padding);
        scroll.addView(this.contentLayout);
        setContentView(scroll);
        addTextLine(this.contentLayout, "账户与服务 · 0.7.38");
        addTextLine(this.contentLayout, "在这里查看账号状态、套餐、订单和工单信息。");
        this.statusText = addTextLine(this.contentLayout, "请选择功能");
        addMenuButton(this.contentLayout, "注册账户", new AccountActionTask(this, 0));
        addMenuButton(this.contentLayout, "找回密码", new AccountActionTask(this, 1));
        addMenuButton(this.contentLayout, "账户状态", new AccountActionTask(this, 3));
        addMenuButton(this.contentLayout, "套餐商店（只读）", new AccountActionTask(this, 4));
        addMenuButton(this.contentLayout, "我的订单", new AccountActionTask(this, 5));
        addMenuButton(this.contentLayout, "我的工单", new AccountActionTask(this, 6));
        addMenuButton(this.contentLayout, "退出账户", new AccountActionTask(this, 7));
        addMenuButton(this.contentLayout, "返回连接页", new AccountActionTask(this, 8));
        // formLayout is added after the menu buttons, so fields added later appear below the menu.
        this.formLayout = new LinearLayout(this);
        this.formLayout.setOrientation(LinearLayout.VERTICAL);
        this.contentLayout.addView(this.formLayout);
    }

    @Override
    public final void onDestroy() {
        // After shutdown the executor takes no new tasks. runRequest's isDestroyed check keeps it
        // from queuing one after this point.
        this.executor.shutdown();
        super.onDestroy();
    }

    @Override
    public final void onBackPressed() {
        // While a request is running, Back only shows a notice and does not close the screen.
        if (this.busy) {
            this.statusText.setText("请求正在完成，请稍候；不会自动重试");
        } else {
            super.onBackPressed();
        }
    }

    public final void addMenuButton(LinearLayout layout, String label, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        // A button added during a request starts disabled, matching the buttons runRequest has
        // already disabled.
        button.setEnabled(!this.busy);
        button.setOnClickListener(new GuardedClickListener(this, action));
        layout.addView(button);
        this.buttons.add(button);
    }

    public final EditText addInputField(int inputType, String hint) {
        EditText input = new EditText(this);
        input.setHint(hint);
        input.setInputType(inputType);
        // Not saving state keeps typed text, such as passwords, from being restored when the
        // activity is recreated.
        input.setSaveEnabled(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Api26Helper.disableAutofill(input);
        }
        // Fields always go into formLayout, so clearMenu removes them.
        this.formLayout.addView(input);
        return input;
    }

    public final TextView addTextLine(LinearLayout layout, String text) {
        TextView label = new TextView(this);
        label.setText(text);
        label.setTextSize(16.0f);
        // This padding is in raw pixels, not dp, unlike the layout padding in onCreate.
        label.setPadding(0, 10, 0, 10);
        layout.addView(label);
        return label;
    }

    public final void runRequest(String message, ThrowingSupplier request, ResultCallback onResult, boolean forceNoRegisterCheck) {
        // The call is dropped silently when a request is already running or the activity is going
        // away. This keeps at most one request in flight.
        if (!this.busy && !isFinishing() && !isDestroyed()) {
            // The session is read fresh on each call and decrypted on the UI thread before the
            // task is queued. authData is null when nothing is stored.
            String encrypted = getSharedPreferences("mi1980_session", MODE_PRIVATE).getString("auth_data", null);
            String authData = encrypted != null ? SessionStore.decrypt(encrypted) : null;
            // busy is set here but never cleared in runRequest. The buttons stay disabled until
            // some other code resets the flag and re-enables them.
            this.busy = true;
            Iterator it = this.buttons.iterator();
            while (it.hasNext()) {
                ((Button) it.next()).setEnabled(false);
            }
            this.statusText.setText(message);
            this.executor.execute(new AccountTaskRunnable(this, request, forceNoRegisterCheck, authData, onResult));
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes are passed only to the superclass.
        if (requestCode == 1908) {
            // A cancel, missing data or an empty token falls through to the message below.
            if (resultCode == RESULT_OK && data != null) {
                String token = data.getStringExtra("turnstile_token");
                if (token != null && !token.isEmpty()) {
                    // A non-empty verification token starts registration right away. This is the
                    // only call here that passes true for forceNoRegisterCheck.
                    runRequest("注册中（不会自动重试）…", new OrderStepTask(this, token, 7), new AccountResponseHandler(this, 0), true);
                    return;
                }
            }
            this.statusText.setText("人机验证未完成，请重新验证");
        }
    }

    public final void loadOrderDetail(String id) {
        // OrderStepTask serves as both the request (selector 1) and the result callback (selector
        // 2) for the same order id.
        runRequest("读取订单详情…", new OrderStepTask(this, id, 1), new OrderStepTask(this, id, 2), false);
    }

    public final void loadWorkOrders() {
        ApiRequests apiRequests = this.orderApi;
        // Throws before busy is set, so a missing orderApi leaves the buttons enabled.
        Objects.requireNonNull(apiRequests);
        runRequest("读取工单…", new ChannelDispatcher(3, apiRequests), new AccountResponseHandler(this, 2), false);
    }

    public final void loadWorkOrderDetail(long id) {
        // TicketTask acts as the request with selector 0 and as the callback with selector 1.
        runRequest("读取工单详情…", new TicketTask(this, id, 0), new TicketTask(this, id, 1), false);
    }

    public final void clearMenu() {
        // Buttons matching ButtonParentPredicate are dropped from tracking, so later enable and
        // disable passes skip them.
        this.buttons.removeIf(new ButtonParentPredicate(this));
        this.formLayout.removeAllViews();
    }
}

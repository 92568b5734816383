/*
 * Runs the main screen of a VPN client. It shows login fields, a country picker built from an
 * encrypted profile, a mode choice and a connect button, and it drives TunService through START,
 * RELOAD and STOP intents. State is shared in two places: the "mi1980_session" preferences (keys
 * choice_key, profile_json, auth_data, device_identity and profile_refresh_revision) and the
 * static TunService.running and TunService.status. A connect goes from requestVpnAndConnect
 * through the system VPN consent (request code 1001) and onActivityResult to startTunnel. onResume
 * rebuilds the picker, refreshes the profile and login text and the controls, then schedules
 * pollTask on the main looper; onPause cancels it.
 */
package io.mi1980.poc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import app.panel.ApiClient;

import io.flutter.plugin.editing.Api26Helper;
import io.mi1980.flutter.production.R;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.account.ApiException;
import app.account.ButtonClickListener;
import app.account.DeviceInfo;
import app.account.ModeChangeListener;
import app.account.NodeAdapter;
import app.account.NodeGroup;
import app.account.NodeSelectionListener;
import app.account.SelectionPollTask;
import app.account.SessionStore;
import app.account.VpnDiagnostics;

public class MainActivity extends Activity {

    public Button connectButton;
    public Button loginButton;
    public Button refreshButton;
    public Button exportButton;
    public TextView statusView;
    public TextView profileStatusView;
    public EditText emailInput;
    public EditText passwordInput;

    public RadioGroup modeGroup;
    public RadioButton globalRadio;
    public RadioButton ruleRadio;
    public Spinner nodeSpinner;
    public NodeAdapter nodeAdapter;
    /**
     * Set only when onCreate hands off to another launcher activity; onResume then returns early,
     * because no view fields were bound.
     */
    public boolean relaunching;
    /**
     * Last text that updateControls wrote to statusView, so repeated polls skip setText when
     * nothing changed.
     */
    public String lastStatus;
    /**
     * Backs nodeAdapter. Index 0 is always a prompt entry, so spinner position p corresponds to
     * countries index p - 1.
     */
    public final ArrayList<String> countryLabels = new ArrayList<>();
    public final ArrayList<NodeGroup> countries = new ArrayList<>();
    /**
     * Raised only while reloadProfileNodes repopulates and repositions the spinner in code, and
     * lowered at its end.
     */
    public boolean suppressSelection = false;
    /**
     * Set by stopTunnel and cleared by updateControls once TunService.running is false; while set,
     * reloads and new starts return early and most controls are disabled.
     */
    public boolean stopping = false;
    /**
     * Written through setBusy; updateControls and reloadProfileNodes read it to keep the controls
     * disabled.
     */
    public boolean busy = false;
    public final Handler uiHandler = new Handler(Looper.getMainLooper());
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Posted to uiHandler 300 ms after each onResume and removed in onPause, so it is never queued
     * while the activity is paused.
     */
    public final SelectionPollTask pollTask = new SelectionPollTask(this, 0);

    /**
     * Rebuilds countries and countryLabels from the decrypted profile_json, then restores the
     * spinner to the saved choice_key. If no saved choice exists, it selects and stores the first
     * country.
     */
    public final void reloadProfileNodes() {
        String apiRoot = ApiClient.readApiRoot(this);
        Context appContext = getApplicationContext();
        SharedPreferences prefs = appContext.getSharedPreferences("mi1980_session", MODE_PRIVATE);
        // Trims the root and strips every trailing slash, e.g. " host/api// " becomes "host/api".
        // A blank or missing root throws before any list or view is touched.
        String root = apiRoot == null ? "" : apiRoot.trim();
        while (root.endsWith("/")) {
            root = root.substring(0, root.length() - 1);
        }
        if (root.isEmpty()) {
            throw new IllegalArgumentException("API 根路径不能为空");
        }
        String androidId = null;
        try {
            // Any failure reading ANDROID_ID is swallowed, and the stored identity below is used
            // instead.
            androidId = Settings.Secure.getString(appContext.getContentResolver(), "android_id");
        } catch (Exception ignored) {}
        if (androidId != null && !androidId.trim().isEmpty()) {
            DeviceInfo.normalizeDeviceField(androidId);
        } else {
            // No usable ANDROID_ID: fall back to a stored random identity
            String stored = prefs.getString("device_identity", null);
            String deviceId = stored == null ? null : SessionStore.decrypt(stored);
            if (deviceId == null || deviceId.isEmpty()) {
                // Creates a random UUID once and stores it encrypted, so later calls reuse the
                // same identity rather than generating a new one.
                deviceId = UUID.randomUUID().toString();
                prefs.edit().putString("device_identity", SessionStore.encrypt(deviceId)).apply();
            }
            DeviceInfo.normalizeDeviceField(deviceId);
        }
        suppressSelection = true;
        countries.clear();
        try {
            String profile = prefs.getString("profile_json", null);
            // countries was cleared just above, so a failed decrypt or parse leaves it empty and
            // only the error text is shown.
            countries.addAll(VpnDiagnostics.parseNodeGroups(profile == null ? null : SessionStore.decrypt(profile)));
        } catch (Exception ex) {
            statusView.setText("国家列表解析失败");
        }
        countryLabels.clear();
        countryLabels.add("请选择国家或未分类节点");
        for (NodeGroup group : countries) {
            countryLabels.add(group.label);
        }
        String savedCountry = prefs.getString("choice_key", null);
        // With no saved choice, the first country becomes the choice and is persisted, which also
        // lets selectedNodeIndex and updateProfileStatus find it.
        if (savedCountry == null && !countries.isEmpty()) {
            savedCountry = countries.get(0).country;
            prefs.edit().putString("choice_key", savedCountry).apply();
        }
        int selected = -1;
        // The loop has no break, so the last matching group wins. If nothing matches, selected
        // stays -1 and the spinner lands on the prompt at position 0. Example: countries [JP, US]
        // with saved "US" gives selected 1 and spinner position 2.
        for (int i = 0; i < countries.size(); i++) {
            if (countries.get(i).country.equals(savedCountry)) {
                selected = i;
            }
        }
        nodeAdapter.notifyDataSetChanged();
        if (!countries.isEmpty()) {
            // Passing false requests no animation. When the list is empty the position is left
            // untouched, because only the prompt exists.
            nodeSpinner.setSelection(selected + 1, false);
        }
        // The picker is usable only with at least one country, no busy or stopping state, and no
        // running tunnel; updateControls applies the same rule.
        nodeSpinner.setEnabled(!countries.isEmpty() && !busy && !stopping && !TunService.running);
        suppressSelection = false;
    }

    /**
     * Refuses to connect when the saved choice no longer matches any loaded country. Otherwise it
     * asks for VPN consent when the system requires it, or starts directly.
     */
    public final void requestVpnAndConnect() {
        if (selectedNodeIndex() < 0) {
            statusView.setText("原选择已不可用，请重新选择国家或节点");
            return;
        }
        // A non-null intent means the user has not yet approved this VPN app; the answer comes
        // back through onActivityResult with request code 1001.
        Intent intent = VpnService.prepare(this);
        if (intent != null) {
            startActivityForResult(intent, 1001);
            return;
        }
        startTunnel();
    }

    /**
     * Asks TunService to reload with the given mode and node index through the RELOAD action. It
     * does nothing while stopping, and only shows a message when no profile is stored.
     */
    public final void sendReloadIntent(int nodeIndex, String mode) {
        if (stopping) return;
        String apiRoot = ApiClient.readApiRoot(this);
        Context appContext = getApplicationContext();
        SharedPreferences prefs = appContext.getSharedPreferences("mi1980_session", MODE_PRIVATE);
        String root = apiRoot == null ? "" : apiRoot.trim();
        while (root.endsWith("/")) {
            root = root.substring(0, root.length() - 1);
        }
        if (root.isEmpty()) {
            throw new IllegalArgumentException("API 根路径不能为空");
        }
        String androidId = null;
        try {
            androidId = Settings.Secure.getString(appContext.getContentResolver(), "android_id");
        } catch (Exception ignored) {}
        if (androidId != null && !androidId.trim().isEmpty()) {
            DeviceInfo.normalizeDeviceField(androidId);
        } else {
            String stored = prefs.getString("device_identity", null);
            String deviceId = stored == null ? null : SessionStore.decrypt(stored);
            if (deviceId == null || deviceId.isEmpty()) {
                deviceId = UUID.randomUUID().toString();
                prefs.edit().putString("device_identity", SessionStore.encrypt(deviceId)).apply();
            }
            DeviceInfo.normalizeDeviceField(deviceId);
        }
        String profile = prefs.getString("profile_json", null);
        // A stored profile_json that fails to decrypt counts the same as a missing one.
        if ((profile != null ? SessionStore.decrypt(profile) : null) == null) {
            statusView.setText("请先登录并刷新 Profile");
            return;
        }
        Intent intent = new Intent(this, TunService.class);
        intent.setAction("io.mi1980.poc.action.RELOAD");
        intent.putExtra("extra_mode", mode);
        intent.putExtra("extra_node_index", nodeIndex);
        startService(intent);
    }

    /**
     * Stops the tunnel only once per stop: the stopping flag makes repeated taps no-ops until
     * updateControls sees the service has stopped.
     */
    public final void stopTunnel() {
        if (stopping) return;
        stopping = true;
        connectButton.setEnabled(false);
        statusView.setText("断开中…");
        startService(new Intent(this, TunService.class).setAction("io.mi1980.poc.action.STOP"));
        // Runs after stopping is set, so every control goes into its blocked state straight away.
        updateControls();
    }

    /**
     * Any checked id other than radio_rule, including no selection, yields "global".
     */
    public final String currentMode() { return modeGroup.getCheckedRadioButtonId()==R.id.radio_rule?"rule":"global"; }
    /**
     * Returns the first node index of the group whose country equals the saved choice_key, or -1
     * when there is none. get(0) throws if that group's nodeIndexes list is empty.
     */
    public final int selectedNodeIndex() {
        String country = getSharedPreferences("mi1980_session", MODE_PRIVATE).getString("choice_key", null);
        for (NodeGroup group : countries) {
            if (group.country.equals(country)) return group.nodeIndexes.get(0);
        }
        return -1;
    }
    /**
     * Only these three buttons are toggled here; the mode radios, spinner and connect button
     * follow busy on the next updateControls.
     */
    public final void setBusy(boolean value) {
        busy = value;
        loginButton.setEnabled(!value); refreshButton.setEnabled(!value); exportButton.setEnabled(!value);
    }

    /**
     * Does nothing if a tunnel is already running or a stop is in progress. The checks run in
     * order: a pending revision, then a missing profile (code 401), then validateProfile; the
     * first failure is shown and no service is started.
     */
    public final void startTunnel() {
        if (TunService.running || stopping) return;
        String apiRoot = ApiClient.readApiRoot(this);
        Context appContext = getApplicationContext();
        SharedPreferences prefs = appContext.getSharedPreferences("mi1980_session", MODE_PRIVATE);
        String root = apiRoot == null ? "" : apiRoot.trim();
        while (root.endsWith("/")) {
            root = root.substring(0, root.length() - 1);
        }
        if (root.isEmpty()) {
            throw new IllegalArgumentException("API 根路径不能为空");
        }
        String androidId = null;
        try {
            androidId = Settings.Secure.getString(appContext.getContentResolver(), "android_id");
        } catch (Exception ignored) {}
        if (androidId != null && !androidId.trim().isEmpty()) {
            DeviceInfo.normalizeDeviceField(androidId);
        } else {
            String stored = prefs.getString("device_identity", null);
            String deviceId = stored == null ? null : SessionStore.decrypt(stored);
            if (deviceId == null || deviceId.isEmpty()) {
                deviceId = UUID.randomUUID().toString();
                prefs.edit().putString("device_identity", SessionStore.encrypt(deviceId)).apply();
            }
            DeviceInfo.normalizeDeviceField(deviceId);
        }
        boolean revisionEmpty;
        // The revision is read under SessionStore.sessionLock. The default "" means no revision is
        // pending.
        synchronized (SessionStore.sessionLock) {
            revisionEmpty = prefs.getString("profile_refresh_revision", "").isEmpty();
        }
        ApiException error = null;
        if (!revisionEmpty) {
            // A pending profile revision means the subscription changed since the last connect
            error = new ApiException(0, "订阅已更新，请重新连接以获取最新配置");
        } else {
            String stored = prefs.getString("profile_json", null);
            String profile = stored == null ? null : SessionStore.decrypt(stored);
            if (profile == null) {
                error = new ApiException(401, "尚未获取 Profile，请先登录并刷新");
            } else {
                try {
                    ApiClient.validateProfile(profile);
                } catch (ApiException ex) {
                    error = ex;
                }
            }
        }
        // On any failure the message is shown and the method returns before building the service
        // intent.
        if (error != null) { statusView.setText(error.getMessage()); return; }
        Intent intent = new Intent(this, TunService.class);
        intent.putExtra("extra_mode", currentMode());
        // startTunnel does not re-check this index; requestVpnAndConnect checks it for -1 before
        // calling here.
        intent.putExtra("extra_node_index", selectedNodeIndex());
        // From API 26 the intent goes through Api26Helper.startForegroundService. Older releases use a plain startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Api26Helper.startForegroundService(this, intent); else startService(intent);
        statusView.setText("正在连接…");
    }

    /**
     * Handles only request 1001. Approval re-enters startTunnel, which repeats all of its own
     * checks, and refusal just shows a message.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001) {
            if (resultCode == RESULT_OK) {
                startTunnel();
            } else {
                statusView.setText("需要授予 VPN 权限后才能连接");
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When another activity is the launcher entry, hand over to it and close this one
        Intent current=getPackageManager().getLaunchIntentForPackage(getPackageName());
        // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the launcher activity.
        // Returning before setContentView leaves every view field null, which is why onResume
        // checks relaunching.
        if(current!=null&&current.getComponent()!=null&&!MainActivity.class.getName().equals(current.getComponent().getClassName())){relaunching=true;startActivity(current.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP));finish();return;}
        setContentView(R.layout.activity_main);
        TextView title = (TextView) findViewById(R.id.title);
        title.setText("T0VPN v0.7.38");
        // Each button gets its own ButtonClickListener with a distinct integer code.
        findViewById(R.id.btn_account).setOnClickListener(new ButtonClickListener(this,0));
        connectButton = (Button) findViewById(R.id.btn_connect);
        statusView = (TextView) findViewById(R.id.status);
        profileStatusView = (TextView) findViewById(R.id.profile_status);
        emailInput = (EditText) findViewById(R.id.input_email);
        passwordInput = (EditText) findViewById(R.id.input_password);
        loginButton = (Button) findViewById(R.id.btn_login);
        refreshButton = (Button) findViewById(R.id.btn_refresh);
        exportButton = (Button) findViewById(R.id.btn_export);
        modeGroup = (RadioGroup) findViewById(R.id.mode_group);
        globalRadio = (RadioButton) findViewById(R.id.radio_global);
        ruleRadio = (RadioButton) findViewById(R.id.radio_rule);
        nodeSpinner = (Spinner) findViewById(R.id.node_spinner);
        // The adapter receives the countryLabels list itself, which reloadProfileNodes rewrites in
        // place and then signals with notifyDataSetChanged.
        nodeAdapter = new NodeAdapter(this, android.R.layout.simple_spinner_item, countryLabels);
        nodeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        nodeSpinner.setAdapter(nodeAdapter);
        nodeSpinner.setOnItemSelectedListener(new NodeSelectionListener(this));
        loginButton.setOnClickListener(new ButtonClickListener(this,1));
        refreshButton.setOnClickListener(new ButtonClickListener(this,2));
        exportButton.setOnClickListener(new ButtonClickListener(this,3));
        connectButton.setOnClickListener(new ButtonClickListener(this,4));
        modeGroup.setOnCheckedChangeListener(new ModeChangeListener(this));
    }

    /**
     * Sets profileStatusView from the first condition that applies: no decryptable auth_data, then
     * a pending revision, a missing profile, a validateProfile error, and finally the label of the
     * chosen country or a "choice unavailable" message.
     */
    public final void updateProfileStatus() {
        String apiRoot = ApiClient.readApiRoot(this);
        Context appContext = getApplicationContext();
        SharedPreferences prefs = appContext.getSharedPreferences("mi1980_session", MODE_PRIVATE);
        String root = apiRoot == null ? "" : apiRoot.trim();
        while (root.endsWith("/")) {
            root = root.substring(0, root.length() - 1);
        }
        if (root.isEmpty()) {
            throw new IllegalArgumentException("API 根路径不能为空");
        }
        String androidId = null;
        try {
            androidId = Settings.Secure.getString(appContext.getContentResolver(), "android_id");
        } catch (Exception ignored) {}
        if (androidId != null && !androidId.trim().isEmpty()) {
            DeviceInfo.normalizeDeviceField(androidId);
        } else {
            String stored = prefs.getString("device_identity", null);
            String deviceId = stored == null ? null : SessionStore.decrypt(stored);
            if (deviceId == null || deviceId.isEmpty()) {
                deviceId = UUID.randomUUID().toString();
                prefs.edit().putString("device_identity", SessionStore.encrypt(deviceId)).apply();
            }
            DeviceInfo.normalizeDeviceField(deviceId);
        }
        String storedAuth = prefs.getString("auth_data", null);
        String authData = storedAuth == null ? null : SessionStore.decrypt(storedAuth);
        // A missing or undecryptable auth_data shows the not-logged-in text and skips the profile
        // checks.
        if (authData == null) { profileStatusView.setText("未登录"); return; }
        boolean revisionEmpty;
        synchronized (SessionStore.sessionLock) {
            revisionEmpty = prefs.getString("profile_refresh_revision", "").isEmpty();
        }
        ApiException validation;
        if (!revisionEmpty) {
            validation = new ApiException(0, "订阅已更新，请重新连接以获取最新配置");
        } else {
            String storedProfile = prefs.getString("profile_json", null);
            String profileJson = storedProfile == null ? null : SessionStore.decrypt(storedProfile);
            if (profileJson == null) {
                validation = new ApiException(401, "尚未获取 Profile，请先登录并刷新");
            } else {
                try {
                    ApiClient.validateProfile(profileJson);
                    validation = null;
                } catch (ApiException ex) {
                    validation = ex;
                }
            }
        }
        if (validation!=null) { profileStatusView.setText(validation.getMessage()); return; }
        String choice = prefs.getString("choice_key", null);
        // Matches against the in-memory countries, so reloadProfileNodes must run first; onResume
        // calls them in that order.
        for(NodeGroup group: countries) if(group.country.equals(choice)){ profileStatusView.setText("已登录 · " + group.label); return;}
        profileStatusView.setText("原选择已不可用，请重新选择国家或节点");
    }

    /**
     * Shows the email, password and login controls only when SessionStore.getAuthData returns
     * null. This method reads its preferences through a SessionStore instance rather than
     * directly.
     */
    public final void updateLoginUi() {
        String apiRoot = ApiClient.readApiRoot(this);
        Context appContext = getApplicationContext();
        SessionStore store = new SessionStore(appContext);
        SharedPreferences prefs = (SharedPreferences) store.prefs;
        String root = apiRoot == null ? "" : apiRoot.trim();
        while (root.endsWith("/")) {
            root = root.substring(0, root.length() - 1);
        }
        if (root.isEmpty()) {
            throw new IllegalArgumentException("API 根路径不能为空");
        }
        String androidId = null;
        try {
            androidId = Settings.Secure.getString(appContext.getContentResolver(), "android_id");
        } catch (Exception ignored) {}
        if (androidId != null && !androidId.trim().isEmpty()) {
            DeviceInfo.normalizeDeviceField(androidId);
        } else {
            String deviceId = null;
            String stored = prefs.getString("device_identity", null);
            if (stored != null) {
                deviceId = SessionStore.decrypt(stored);
            }
            if (deviceId == null || deviceId.isEmpty()) {
                deviceId = UUID.randomUUID().toString();
                prefs.edit().putString("device_identity", SessionStore.encrypt(deviceId)).apply();
            }
            DeviceInfo.normalizeDeviceField(deviceId);
        }
        boolean loggedIn = store.getAuthData() != null;
        emailInput.setVisibility(loggedIn ? View.GONE : View.VISIBLE);
        passwordInput.setVisibility(loggedIn ? View.GONE : View.VISIBLE);
        loginButton.setVisibility(loggedIn ? View.GONE : View.VISIBLE);
        // The refresh button is shown whether or not the user is logged in.
        refreshButton.setVisibility(View.VISIBLE);
        // Replaces only the exact "not connected" text, so connection progress or error messages
        // are not overwritten.
        if (loggedIn && (statusView.getText() == null || statusView.getText().toString().equals("未连接"))) {
            statusView.setText("已登录");
        }
    }

    /**
     * Recomputes every control from running, stopping and busy, and picks the status text. It is
     * called on resume and after stopTunnel.
     */
    public final void updateControls() {
        boolean running = TunService.running;
        // Ends the stopping phase once the service reports it is no longer running, which unblocks
        // the controls in this same pass.
        if (stopping && !running) stopping = false;
        boolean blocked = stopping || busy;
        // Runs even while blocked, so login field visibility always follows the stored auth.
        updateLoginUi();
        boolean loginEnabled = false;
        if (!blocked) {
            String apiRoot = ApiClient.readApiRoot(this);
            Context appContext = getApplicationContext();
            SharedPreferences prefs = appContext.getSharedPreferences("mi1980_session", MODE_PRIVATE);
            String root = apiRoot == null ? "" : apiRoot.trim();
            while (root.endsWith("/")) {
                root = root.substring(0, root.length() - 1);
            }
            if (root.isEmpty()) {
                throw new IllegalArgumentException("API 根路径不能为空");
            }
            String androidId = null;
            try {
                androidId = Settings.Secure.getString(appContext.getContentResolver(), "android_id");
            } catch (Exception ignored) {}
            if (androidId != null && !androidId.trim().isEmpty()) {
                DeviceInfo.normalizeDeviceField(androidId);
            } else {
                String stored = prefs.getString("device_identity", null);
                String deviceId = stored == null ? null : SessionStore.decrypt(stored);
                if (deviceId == null || deviceId.isEmpty()) {
                    deviceId = UUID.randomUUID().toString();
                    prefs.edit().putString("device_identity", SessionStore.encrypt(deviceId)).apply();
                }
                DeviceInfo.normalizeDeviceField(deviceId);
            }
            String storedAuth = prefs.getString("auth_data", null);
            // Login is enabled only when not blocked and no decryptable auth_data exists; while
            // blocked it stays false.
            loginEnabled = (storedAuth != null ? SessionStore.decrypt(storedAuth) : null) == null;
        }
        loginButton.setEnabled(loginEnabled);
        refreshButton.setEnabled(!blocked);
        modeGroup.setEnabled(!blocked);
        // Mode radios and the spinner also lock while a tunnel is running, so a mode or node
        // change cannot happen mid-connection.
        globalRadio.setEnabled(!blocked && !running);
        ruleRadio.setEnabled(!blocked && !running);
        nodeSpinner.setEnabled(!blocked && !running && !countries.isEmpty());
        connectButton.setEnabled(!blocked);
        // The same button starts and stops; its label follows TunService.running.
        connectButton.setText(running ? "断开" : "开始连接");
        String text = TunService.status;
        if (stopping) text = "断开中…";
        else if (text == null || text.isEmpty()) text = running ? "已连接 · ".concat(TunService.getModeLabel()) : "未连接";
        // Skips setText when the text is unchanged.
        if (lastStatus == null || !lastStatus.equals(text)) {
            statusView.setText(text);
            lastStatus = text;
        }
    }

    @Override
    public final void onResume() { super.onResume(); if (relaunching) return; reloadProfileNodes(); updateProfileStatus(); updateLoginUi(); updateControls(); uiHandler.removeCallbacks(pollTask); uiHandler.postDelayed(pollTask, 300L); }

    @Override
    public final void onPause() { super.onPause(); uiHandler.removeCallbacks(pollTask); }

    /**
     * Shuts the executor down; shutdown lets already submitted tasks finish but accepts no new
     * ones.
     */
    @Override
    public final void onDestroy() { executor.shutdown(); super.onDestroy(); }

}

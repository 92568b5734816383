package io.mi1980.poc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import app.AppTestBase;
import app.panel.ApiClient;

import io.mi1980.flutter.production.R;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import panelserver.PanelServer;

/** The connect screen's jobs, run from its views against the panel stand-in. */
public class MainActivityTest extends AppTestBase {
    private MainActivity activity;
    private ServiceController<TunService> service;
    private Intent lastStarted;

    @Before
    public void noConsentYet() {
        // A non-null prepare result means consent is missing, so connecting must open the consent
        // screen first.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.SETUP"));
    }

    @After
    public void stopTunnel() {
        if (service != null) {
            // The stop goes through the same controller that started the tunnel; 99 is just a
            // start id.
            service.withIntent(new Intent(context, TunService.class).setAction("io.mi1980.poc.action.STOP"))
                    .startCommand(0, 99);
            service.destroy();
            // Draining the core handler lets the stop work finish before the next test.
            shadowOf(TunService.coreHandler.getLooper()).idle();
        }
    }

    private MainActivity open() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return activity;
    }

    private void loggedIn() throws Exception {
        ApiClient client = new ApiClient(context, 7);
        client.login(PanelServer.DEMO_EMAIL, PanelServer.DEMO_PASSWORD);
        client.fetchProfile();
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        settle();
    }

    /** Lets the screen's executor, the tunnel service it starts and the 300 ms status poll run. */
    private void settle() throws Exception {
        // Waits up to 20 s for an empty task queued behind the click's work.
        activity.executor.submit(() -> { }).get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        // Loops because a command may start further intents; the first intent creates the
        // controller, later ones reuse it.
        while ((started = shadowOf((Application) context).getNextStartedService()) != null) {
            lastStarted = started;
            if (service == null) service = Robolectric.buildService(TunService.class, started).create();
            service.withIntent(started).startCommand(0, 1);
            // Each command's work on the core handler runs before the next intent is taken.
            shadowOf(TunService.coreHandler.getLooper()).idle();
        }
        // 350 ms is longer than one 300 ms period, so at least one poll updates the views.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
    }

    private String status() {
        return activity.statusView.getText().toString();
    }

    @Test
    public void logsInAndShowsThePanelsRefusal() throws Exception {
        open();
        ((EditText) activity.findViewById(R.id.input_email)).setText(PanelServer.DEMO_EMAIL);
        ((EditText) activity.findViewById(R.id.input_password)).setText("wrong-pass-1");
        click(R.id.btn_login);
        assertEquals("登录失败：邮箱或密码错误", status());

        ((EditText) activity.findViewById(R.id.input_password)).setText(PanelServer.DEMO_PASSWORD);
        click(R.id.btn_login);
        assertEquals("登录成功，可以开始连接", status());
        // A successful login hides the login button.
        assertEquals(View.GONE, activity.findViewById(R.id.btn_login).getVisibility());
        assertTrue(activity.profileStatusView.getText().toString().startsWith("已登录 · "));
    }

    @Test
    public void refreshFillsTheCountryList() throws Exception {
        // Logs in without fetching the profile, so the list holds only its placeholder entry.
        new ApiClient(context, 7).login(PanelServer.DEMO_EMAIL, PanelServer.DEMO_PASSWORD);
        open();
        // One entry and a disabled spinner until a refresh loads countries.
        assertEquals(1, activity.nodeAdapter.getCount());
        assertFalse(activity.nodeSpinner.isEnabled());
        click(R.id.btn_refresh);
        assertEquals("Profile 刷新成功", status());
        // The count is every country plus the placeholder at position 0.
        assertEquals(activity.countries.size() + 1, activity.nodeAdapter.getCount());
        assertTrue(activity.countryLabels.toString(), activity.countries.size() >= 2);
        assertTrue(activity.nodeSpinner.isEnabled());
    }

    @Test
    public void exportOpensAShareChooser() throws Exception {
        open();
        click(R.id.btn_export);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an ACTION_SEND intent in EXTRA_INTENT.
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // The button is enabled again once the export is done.
        assertTrue(activity.exportButton.isEnabled());

        // Below API 29 the zip is written to Downloads and shared as a content URI, not a file URI.
        // On a device the public folders lie in the external storage.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 28 by reflection and restored in finally, so later tests see the
        // real level even if the click throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            click(R.id.btn_export);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());

        // A destroyed screen lets its worker thread end.
        assertTrue(Robolectric.buildActivity(MainActivity.class).setup().destroy().get().executor.isShutdown());
    }

    /** Connects through the VPN consent screen; the service then reports running. */
    private void connect() throws Exception {
        click(R.id.btn_connect);
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        // The consent screen is started for result with request code 1001.
        assertEquals(1001, consent.requestCode);
        ShadowVpnService.setPrepareResult(null); // the person grants the consent
        // With prepare now null, an OK result lets the screen start the service.
        shadowOf(activity).receiveResult(consent.intent, android.app.Activity.RESULT_OK, null);
        settle();
        assertTrue(status() + " / " + TunService.status, TunService.running);
        // Once running, the connect button shows the disconnect label.
        assertEquals("断开", activity.connectButton.getText().toString());
    }

    @Test
    public void connectsThroughConsentAndDisconnects() throws Exception {
        loggedIn();
        open();
        connect();
        // A second click on the same button disconnects.
        click(R.id.btn_connect);
        assertFalse(TunService.running);
        assertEquals("开始连接", activity.connectButton.getText().toString());
    }

    @Test
    public void modeAndCountryGoIntoTheStartAndReloadTheRunningTunnel() throws Exception {
        loggedIn();
        open();
        activity.findViewById(R.id.radio_rule).performClick();
        int last = activity.countries.size();
        // Position last equals countries.size(); with the placeholder at 0 it maps to
        // countries.get(last - 1).
        activity.nodeSpinner.setSelection(last);
        shadowOf(Looper.getMainLooper()).idle();
        String country = activity.countries.get(last - 1).country;
        // The choice is saved at once under choice_key in the mi1980_session preferences.
        assertEquals(country, context.getSharedPreferences("mi1980_session", 0).getString("choice_key", null));
        connect();
        assertEquals("rule", lastStarted.getStringExtra("extra_mode"));
        // The start intent carries the first node index of the chosen country.
        int node = (Integer) activity.countries.get(last - 1).nodeIndexes.get(0);
        assertEquals(node, lastStarted.getIntExtra("extra_node_index", -1));

        // While connected the radios are greyed out by the status poll; a change still reloads.
        activity.findViewById(R.id.radio_global).performClick();
        settle();
        // A mode change while running sends RELOAD with the new mode and the same node, and the
        // tunnel stays up.
        assertEquals("io.mi1980.poc.action.RELOAD", lastStarted.getAction());
        assertEquals("global", lastStarted.getStringExtra("extra_mode"));
        assertEquals(node, lastStarted.getIntExtra("extra_node_index", -1));
        assertTrue(TunService.running);
    }

    @Test
    public void accountButtonOpensTheAccountScreen() throws Exception {
        open();
        click(R.id.btn_account);
        assertEquals(AccountActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void handsOverWhenAnotherActivityIsTheLauncher() {
        // With MainActivity's component removed from the package manager, opening it starts
        // FlutterHostActivity and finishes itself.
        shadowOf(context.getPackageManager()).removeActivity(new ComponentName(context, MainActivity.class));
        open();
        Intent launcher = shadowOf(activity).getNextStartedActivity();
        assertEquals(FlutterHostActivity.class.getName(), launcher.getComponent().getClassName());
        // CLEAR_TOP must be among the flags; the mask test allows other flags too.
        assertTrue((launcher.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(activity.isFinishing());
    }
}

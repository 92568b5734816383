package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.net.VpnService;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import app.account.TurnstileBridge;
import app.channel.ChannelResult;
import app.messaging.StandardMethods;
import app.panel.PanelClient;
import app.panel.PanelClient2;

import base.OrderAction;

import io.mi1980.poc.FlutterHostActivity;
import io.mi1980.poc.TunService;

import keystore.AndroidKeyStoreProvider;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import panelserver.PanelServer;

/**
 * The start: runs the app under Robolectric in the Android host's place, on a script of actions
 * (README). It launches the launcher activity, follows the activities, services and broadcasts
 * the app starts, answers the VPN consent with "allow", and runs the main looper between actions.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnServiceBuilder.class)
public class AppStart {
    private final Application app = RuntimeEnvironment.getApplication();
    /** The activity stack, current screen first: its controller, and the request code it was started for. */
    private final ArrayDeque<Object[]> stack = new ArrayDeque<>();
    private ServiceController<TunService> service;
    private int startId;

    @Test
    public void run() throws Exception {
        String panel = System.getProperty("panel", "");
        if (panel.isEmpty()) panel = PanelServer.start(0).apiRoot();
        prepareHost(app, panel);
        Intent launch = "flutter".equals(System.getProperty("launch"))
                ? new Intent(app, FlutterHostActivity.class)
                : app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        open(launch, -1);
        settle(3000);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")), StandardCharsets.UTF_8)) {
            line = line.trim().replace("$PANEL", panel);
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            String[] words = line.split("\\s+", 3);
            String rest = line.substring(words[0].length()).trim();
            switch (words[0]) {
                case "type": ((EditText) find(words[1])).setText(words.length > 2 ? words[2] : ""); break;
                case "click": find(rest).performClick(); break;
                case "choose": choose(find(words[1]), words.length > 2 ? words[2] : ""); break;
                case "back": current().onBackPressed(); break;
                case "wait": settle((long) (Double.parseDouble(rest) * 1000)); continue;
                case "show": show(); continue;
                case "token": token(rest); break;
                case "send": app.sendBroadcast(new Intent(rest).setPackage(app.getPackageName())); break;
                case "call": call(rest); break;
                default: throw new IllegalArgumentException("unknown verb: " + words[0]);
            }
            settle(3000);
        }
    }

    /**
     * The host's part before the app runs, shared with the tests: the Keystore stand-in, the API
     * root, and a fresh FileProvider (it caches its roots per authority).
     */
    public static void prepareHost(Context context, String apiRoot) throws Exception {
        AndroidKeyStoreProvider.install();
        PanelClient2.saveApiRoot(context, apiRoot);
        ProviderInfo provider = context.getPackageManager().resolveContentProvider(
                "io.mi1980.flutter.production.public_updates", PackageManager.GET_META_DATA);
        Robolectric.buildContentProvider(FileProvider.class).create(provider);
    }

    /** Plays the Dart side: sends METHOD with JSON-ARGS on the app channel and prints the decoded answer. */
    private void call(String text) throws Exception {
        String[] parts = text.split("\\s+", 2);
        Object arguments = parts.length > 1 ? fromJson(new JSONTokener(parts[1]).nextValue()) : null;
        ByteBuffer message = StandardMethods.INSTANCE.encodeMethodCall(new PanelClient(arguments, parts[0]));
        boolean[] answered = new boolean[1];
        Object screen = stack.peek();
        ((OrderAction) current()).messenger.fromDart(OrderAction.APP_CHANNEL, message, reply -> {
            answered[0] = true;
            StandardMethods.INSTANCE.decodeEnvelope(reply, new ChannelResult(0, null, null) {
                @Override public void success(Object result) { System.out.println("  " + parts[0] + " ok: " + result); }
                @Override public void error(String code, String msg, Object details) { System.out.println("  " + parts[0] + " error " + code + ": " + msg); }
                @Override public void notImplemented() { System.out.println("  " + parts[0] + " not implemented"); }
            });
        });
        // Waits for the answer, unless the call opened a screen that answers it later (the captcha).
        long end = System.currentTimeMillis() + 30000;
        while (!answered[0] && stack.peek() == screen && System.currentTimeMillis() < end) settle(200);
    }

    private static Object fromJson(Object value) throws Exception {
        if (value instanceof JSONObject) {
            HashMap<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(((JSONObject) value).get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) list.add(fromJson(((JSONArray) value).get(i)));
            return list;
        }
        if (value instanceof Long && (Long) value == ((Long) value).intValue()) return ((Long) value).intValue();
        return value == JSONObject.NULL ? null : value;
    }

    private Activity current() {
        return (Activity) ((ActivityController<?>) stack.peek()[0]).get();
    }

    private void open(Intent intent, int requestCode) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        if (!stack.isEmpty()) ((ActivityController<?>) stack.peek()[0]).pause().stop();
        stack.push(new Object[] {Robolectric.buildActivity(type, intent).setup(), requestCode, intent});
    }

    /** Runs the main looper in step with real time and follows what the app starts, until quiet or the time is up. */
    private void settle(long maxMillis) throws Exception {
        long end = System.currentTimeMillis() + maxMillis;
        int quiet = 0;
        while (System.currentTimeMillis() < end && quiet < 10) {
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            busy |= follow();
            quiet = busy ? 0 : quiet + 1;
            Thread.sleep(50);
        }
    }

    private boolean follow() throws Exception {
        boolean moved = false;
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(app).getNextStartedActivityForResult()) != null) {
            moved = true;
            Intent intent = next.intent;
            ResolveInfo target = intent.getAction() == null ? null : app.getPackageManager().resolveActivity(intent, 0);
            if (intent.getComponent() == null && target != null && app.getPackageName().equals(target.activityInfo.packageName)) {
                intent.setClassName(app, target.activityInfo.name);
            }
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
                open(intent, next.requestCode);
            } else if (intent.getAction() == null && next.requestCode >= 0 && VpnService.prepare(app) != null) {
                System.out.println("[start] VPN consent: allow");
                ShadowVpnService.setPrepareResult(null);
                shadowOf(current()).receiveResult(intent, Activity.RESULT_OK, null);
            } else {
                System.out.println("[start] outside the app: " + intent);
                if (next.requestCode >= 0) shadowOf(current()).receiveResult(intent, Activity.RESULT_CANCELED, null);
            }
        }
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            moved = true;
            if (service == null) service = Robolectric.buildService(TunService.class, started).create();
            service.withIntent(started).startCommand(0, ++startId);
        }
        while (shadowOf(app).getNextStoppedService() != null) {
            moved = true;
            if (service != null) service.destroy();
            service = null;
        }
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
        while (!stack.isEmpty() && current().isFinishing()) {
            moved = true;
            Object[] top = stack.pop();
            Activity done = (Activity) ((ActivityController<?>) top[0]).get();
            ((ActivityController<?>) top[0]).pause().stop().destroy();
            if (stack.isEmpty()) break;
            if ((Integer) top[1] >= 0) {
                shadowOf(current()).receiveResult((Intent) top[2], shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
            }
            ((ActivityController<?>) stack.peek()[0]).restart().resume();
        }
        return moved;
    }

    private View find(String key) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View found = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), key) : null;
        if (found == null) found = find(current().getWindow().getDecorView(), key);
        if (found == null) throw new IllegalArgumentException("no view: " + key);
        return found;
    }

    private View find(View view, String key) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (key.equals(idName(view)) || view instanceof TextView && key.equals(String.valueOf(((TextView) view).getText()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), key);
                if (found != null) return found;
            }
        }
        return null;
    }

    private String idName(View view) {
        try {
            return view.getId() == View.NO_ID ? null : view.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            return null;
        }
    }

    private void choose(View view, String item) {
        if (view instanceof Spinner) {
            AdapterView<?> spinner = (AdapterView<?>) view;
            for (int i = 0; i < spinner.getCount(); i++) {
                if (item.equals(String.valueOf(spinner.getItemAtPosition(i)))) {
                    ((Spinner) view).setSelection(i);
                    return;
                }
            }
            throw new IllegalArgumentException("no item: " + item);
        }
        view.performClick();
    }

    private void token(String value) {
        View web = find(current().getWindow().getDecorView(), WebView.class);
        ((TurnstileBridge) shadowOf((WebView) web).getJavascriptInterface("MI1980")).done(value);
    }

    private View find(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void show() {
        System.out.println("== " + current().getClass().getSimpleName());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  [dialog]");
            print(dialog.getWindow().getDecorView(), "    ");
        }
        print(current().getWindow().getDecorView(), "  ");
        System.out.println("  service: " + (service == null ? "stopped" : "running") + " · " + TunService.status);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            System.out.println("  notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " · " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }

    private void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        String id = idName(view);
        String text = view instanceof Spinner ? String.valueOf(((Spinner) view).getSelectedItem())
                : view instanceof TextView ? String.valueOf(((TextView) view).getText()) : null;
        if (id != null || text != null && !text.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + (id == null ? "" : " #" + id)
                    + (text == null ? "" : " \"" + text + "\"")
                    + (view instanceof Checkable && ((Checkable) view).isChecked() ? " (checked)" : "")
                    + (view.isEnabled() ? "" : " (disabled)"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}

/*
 * Drives the app from a text script inside one Robolectric test. It prepares the host, launches
 * the first screen, then runs each script line. A line first has the run's variables substituted,
 * then its first word picks a UI action, a prompt answer, a fake app or update, a broadcast or a
 * Dart-side channel call, and the looper is settled afterwards. settle and follow keep a private
 * activity stack and one TunService controller in step with what the app starts, stops and
 * finishes, and they answer system prompts by the allow flag. Messages the host sent to Dart are
 * printed before each line and once at the end.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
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

import app.account.CoreConfigs;
import app.account.JsBridge;
import app.account.TurnstileBridge;
import app.account.TurnstileView;
import app.channel.ChannelResult;
import app.messaging.StandardMethods;
import app.panel.PanelClient;
import app.panel.ApiClient;

import base.FlutterHostBase;

import io.mi1980.poc.FlutterHostActivity;
import io.mi1980.poc.TunService;

import keystore.AndroidKeyStoreProvider;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.shadows.ShadowVpnService;

import panelserver.PanelServer;

/**
 * The start: runs the app under Robolectric in the Android host's place, on a script of actions
 * (README). It launches the launcher activity, follows the activities, services and broadcasts
 * the app starts, answers permission prompts, the VPN consent and the installer as the script
 * says ("allow" by default), and runs the main looper between actions.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowVpnServiceBuilder.class, AppStart.ShadowInstallerSession.class})
public class AppStart {
    // The action of the confirmation intent the installer session reports; follow matches it and
    // answers the pending session by the allow flag.
    private static final String CONFIRM_INSTALL = "android.content.pm.action.CONFIRM_INSTALL";
    private final Application app = RuntimeEnvironment.getApplication();
    /** The activity stack, current screen first: its controller, and the request code it was started for. */
    private final ArrayDeque<Object[]> stack = new ArrayDeque<>();
    // The one TunService controller, created on the first start command and dropped on a stop or a
    // stop by the service itself; it is null while no service runs.
    private ServiceController<TunService> service;
    // Start ids grow by one per start command, beginning at 1.
    private int startId;
    /** How the user answers prompts: runtime permissions, the VPN consent and the install confirmation. */
    private boolean allow = true;
    /** Script words the run fills in: $PANEL, $CODE, $UPDATE, $SHA256. */
    private final HashMap<String, String> vars = new HashMap<>();

    // Each line is trimmed, has its $ words replaced, and is skipped when empty or starting with
    // #. The verbs wait, answer, app, update and show continue to the next line without the 3 s
    // settle that follows the other verbs.
    @Test
    public void run() throws Exception {
        // Without -Dpanel a local PanelServer is started and its API root is used; with it no
        // server runs, so $CODE is never set.
        String panel = System.getProperty("panel", "");
        PanelServer server = panel.isEmpty() ? PanelServer.start(0) : null;
        if (server != null) panel = server.apiRoot();
        vars.put("$PANEL", panel);
        prepareHost(app, panel);
        // -Dlaunch=flutter opens FlutterHostActivity directly; any other value uses the manifest's
        // launcher activity.
        Intent launch = "flutter".equals(System.getProperty("launch"))
                ? new Intent(app, FlutterHostActivity.class)
                : app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Request code -1 marks a screen not started for a result, so its finish sends nothing
        // back to the screen below.
        open(launch, -1);
        settle(3000, true);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")), StandardCharsets.UTF_8)) {
            // Refreshed before every line, so a script line can use the code the server recorded
            // last.
            if (server != null && server.lastCode != null) vars.put("$CODE", server.lastCode);
            line = line.trim();
            for (String word : vars.keySet()) line = line.replace(word, vars.get(word));
            if (line.isEmpty() || line.startsWith("#")) continue;
            printToDart();
            System.out.println("> " + line);
            // Split into at most three words: app reads words[1] and words[2] as package and
            // label, while the other verbs read rest, the line after the verb.
            String[] words = line.split("\\s+", 3);
            String rest = line.substring(words[0].length()).trim();
            switch (words[0]) {
                // split lets the key and the text both hold spaces: with a field hinted "First
                // name", "type First name Ann Lee" sets the text "Ann Lee".
                case "type": { String[] named = split(rest); ((EditText) find(named[0])).setText(named[1]); break; }
                case "click": find(rest).performClick(); break;
                case "choose": { String[] named = split(rest); choose(find(named[0]), named[1]); break; }
                case "back": current().onBackPressed(); break;
                // "wait 1.5" runs the looper for 1500 ms and does not stop early when the app is
                // quiet.
                case "wait": settle((long) (Double.parseDouble(rest) * 1000), false); continue;
                // Any word other than allow makes every later prompt be denied.
                case "answer": allow = "allow".equals(rest); continue;
                // "app PKG" alone uses the package name as its label.
                case "app": installApp(words[1], words.length > 2 ? words[2] : words[1]); continue;
                case "update": update(Long.parseLong(rest)); continue;
                case "show": show(); continue;
                case "token": token(rest); break;
                case "send": app.sendBroadcast(new Intent(rest).setPackage(app.getPackageName())); break;
                case "call": call(rest); break;
                default: throw new IllegalArgumentException("unknown verb: " + words[0]);
            }
            // After each acting verb the looper runs for up to 3 s, or until half a second passes
            // with nothing queued or started.
            settle(3000, true);
        }
        // Prints what the last line's action sent to Dart.
        printToDart();
    }

    /**
     * The host's part before the app runs, shared with the tests: the Keystore stand-in, the API
     * root, and a fresh FileProvider (it caches its roots per authority).
     */
    public static void prepareHost(Context context, String apiRoot) throws Exception {
        // Runs before any app code, so the app's first key use already finds the provider.
        AndroidKeyStoreProvider.install();
        ApiClient.saveApiRoot(context, apiRoot);
        ProviderInfo provider = context.getPackageManager().resolveContentProvider(
                "io.mi1980.flutter.production.public_updates", PackageManager.GET_META_DATA);
        // create(provider) hands the manifest's provider info, including the meta-data fetched
        // with GET_META_DATA, to a new FileProvider instance.
        Robolectric.buildContentProvider(FileProvider.class).create(provider);
    }

    /**
     * Plays the Dart side: sends METHOD with JSON-ARGS on the channel named first (the app channel
     * when none is) to the Flutter host wherever it is in the stack, and prints the decoded answer.
     */
    private void call(String text) throws Exception {
        // "t0/turnstile show {}" gives channel t0/turnstile and parts [show, {}]; "ping" gives the
        // app channel, method ping and null arguments.
        String first = text.split("\\s+", 2)[0];
        String channel = first.contains("/") ? first : FlutterHostBase.APP_CHANNEL;
        String[] parts = (first.contains("/") ? text.substring(first.length()).trim() : text).split("\\s+", 2);
        // fromJson turns the parsed text into plain Maps, Lists, Integers and nulls in place of
        // org.json types.
        Object arguments = parts.length > 1 ? fromJson(new JSONTokener(parts[1]).nextValue()) : null;
        ByteBuffer message = StandardMethods.INSTANCE.encodeMethodCall(new PanelClient(arguments, parts[0]));
        // A one-element array, because the reply lambda can only capture effectively final locals.
        boolean[] answered = new boolean[1];
        // The screen on top before the call; if the call pushes a new screen, the wait below
        // stops.
        Object screen = stack.peek();
        FlutterHostBase host = host();
        if (host == null) throw new IllegalStateException("no Flutter host");
        // Delivers the call as if it came from Dart; the reply decodes the envelope and prints ok,
        // error or not implemented.
        host.messenger.fromDart(channel, message, reply -> {
            answered[0] = true;
            StandardMethods.INSTANCE.decodeEnvelope(reply, new ChannelResult(0, null, null) {
                @Override public void success(Object result) { System.out.println("  " + parts[0] + " ok: " + result); }
                @Override public void error(String code, String msg, Object details) { System.out.println("  " + parts[0] + " error " + code + ": " + msg); }
                @Override public void notImplemented() { System.out.println("  " + parts[0] + " not implemented"); }
            });
        });
        // Waits for the answer, unless the call opened a screen that answers it later (the captcha).
        long end = System.currentTimeMillis() + 30000;
        while (!answered[0] && stack.peek() == screen && System.currentTimeMillis() < end) settle(200, true);
    }

    /** The Flutter host wherever it is in the stack, or null. */
    private FlutterHostBase host() {
        // The stack streams from its top, so the most recently opened host is found first.
        return (FlutterHostBase) stack.stream().map(entry -> ((ActivityController<?>) entry[0]).get())
                .filter(FlutterHostBase.class::isInstance).findFirst().orElse(null);
    }

    /** Prints, decoded, each message the host sent to Dart since the last time. */
    private void printToDart() {
        FlutterHostBase host = host();
        if (host == null) return;
        ArrayList<Object[]> sent;
        // Copies and clears in one block locked on the messenger, so a message added by a sender
        // that also locks it is printed once and not dropped.
        synchronized (host.messenger) {
            sent = new ArrayList<>(host.messenger.toDart);
            host.messenger.toDart.clear();
        }
        for (Object[] message : sent) {
            PanelClient call = StandardMethods.INSTANCE.decodeMethodCall((ByteBuffer) message[1]);
            System.out.println("[to dart] " + message[0] + " " + call.primary + " " + call.secondary);
        }
    }

    // Converts recursively: objects become HashMaps, arrays become ArrayLists, JSONObject.NULL
    // becomes null and a Long in int range becomes an Integer. For example,
    // {"n":5,"l":[null,3000000000]} becomes {n=5, l=[null, 3000000000L]}.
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
        // 3000000000 stays a Long, because its intValue() wraps to a different number.
        if (value instanceof Long && (Long) value == ((Long) value).intValue()) return ((Long) value).intValue();
        return value == JSONObject.NULL ? null : value;
    }

    // Fails when the stack is empty, since peek then returns null.
    private Activity current() {
        return (Activity) ((ActivityController<?>) stack.peek()[0]).get();
    }

    private void open(Intent intent, int requestCode) throws Exception {
        // Needs an explicit component; follow makes in-app implicit intents explicit before
        // calling this.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // The screen being covered is paused and stopped; follow restarts and resumes it when the
        // new screen finishes.
        if (!stack.isEmpty()) ((ActivityController<?>) stack.peek()[0]).pause().stop();
        // setup() takes the activity through create, start, post-create, resume and visible. The
        // entry's indexes are read back by follow: 0 is the controller, 1 the request code and 2
        // the intent.
        stack.push(new Object[] {Robolectric.buildActivity(type, intent).setup(), requestCode, intent});
    }

    /**
     * Runs the main looper in step with real time and follows what the app starts, until the time
     * is up or, when untilQuiet, the app has been quiet for half a second.
     */
    private void settle(long maxMillis, boolean untilQuiet) throws Exception {
        // quiet counts consecutive 50 ms steps in which nothing was queued or followed; 10 of them
        // make half a second.
        int quiet = 0;
        for (long ran = 0; ran < maxMillis && (quiet < 10 || !untilQuiet); ran += 50) {
            // Read before idling, so work that was queued counts as busy even when idleFor runs
            // all of it.
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            busy |= follow();
            quiet = busy ? 0 : quiet + 1;
            // Real time passes too, so background threads can post their results to the looper
            // before the next step; settle(3000, true) takes at most 60 steps and at least 10.
            Thread.sleep(50);
        }
    }

    // Returns whether any screen or service started, stopped or finished, which settle counts as
    // busy. Started activities are handled first, then service starts and stops, then finished
    // screens.
    private boolean follow() throws Exception {
        boolean moved = false;
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(app).getNextStartedActivityForResult()) != null) {
            moved = true;
            Intent intent = next.intent;
            // An intent with an action is resolved, and if it lands on an activity of this app it
            // is made explicit, so open can build it.
            ResolveInfo target = intent.getAction() == null ? null : app.getPackageManager().resolveActivity(intent, 0);
            if (intent.getComponent() == null && target != null && app.getPackageName().equals(target.activityInfo.packageName)) {
                intent.setClassName(app, target.activityInfo.name);
            }
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
                open(intent, next.requestCode);
            } else if (intent.getAction() == null && next.requestCode >= 0 && VpnService.prepare(app) != null) {
                System.out.println("[start] VPN consent: " + (allow ? "allow" : "deny"));
                // After an allow, later prepare calls return null, as they do once consent is
                // given.
                if (allow) ShadowVpnService.setPrepareResult(null);
                shadowOf(current()).receiveResult(intent, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
            } else if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
                String[] names = intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
                int[] results = new int[names.length];
                // Every requested permission gets the same answer, and the shadow app is updated
                // so that later permission checks agree.
                Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                if (allow) shadowOf(app).grantPermissions(names);
                else shadowOf(app).denyPermissions(names);
                System.out.println("[start] permission " + String.join(", ", names) + ": " + (allow ? "allow" : "deny"));
                // RESULT_OK with the names and the per-permission results, the form of data a
                // permission request's result carries.
                shadowOf(current()).receiveResult(intent, Activity.RESULT_OK, new Intent()
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
            } else if (CONFIRM_INSTALL.equals(intent.getAction())) {
                System.out.println("[start] install confirmation: " + (allow ? "install" : "cancel"));
                // Answers the session whose commit is waiting, with success or aborted.
                ShadowInstallerSession.answer(allow ? PackageInstaller.STATUS_SUCCESS : PackageInstaller.STATUS_FAILURE_ABORTED, null);
            } else {
                System.out.println("[start] outside the app: " + intent);
                // Screens outside the app are not run; one started for a result gets
                // RESULT_CANCELED, as if the user went back.
                if (next.requestCode >= 0) shadowOf(current()).receiveResult(intent, Activity.RESULT_CANCELED, null);
            }
        }
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            moved = true;
            // The first start builds and creates the service; later starts reuse it, each with the
            // next start id.
            if (service == null) service = Robolectric.buildService(TunService.class, started).create();
            service.withIntent(started).startCommand(0, ++startId);
        }
        while (shadowOf(app).getNextStoppedService() != null) {
            moved = true;
            // Any stopped service destroys the one tracked service, since TunService is the only
            // service followed.
            if (service != null) service.destroy();
            service = null;
        }
        // A service that stopped itself is found through its shadow and destroyed here.
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
        // Pops finished screens from the top down; the screen below is restarted and resumed, and
        // it first gets the result when the popped screen was started with a request code of 0 or
        // more.
        while (!stack.isEmpty() && current().isFinishing()) {
            moved = true;
            Object[] top = stack.pop();
            Activity done = (Activity) ((ActivityController<?>) top[0]).get();
            ((ActivityController<?>) top[0]).pause().stop().destroy();
            // When the last screen finishes, no screen is left to get a result or resume.
            if (stack.isEmpty()) break;
            if ((Integer) top[1] >= 0) {
                // Sends back the intent that started the finished screen, with that screen's
                // result code and data.
                shadowOf(current()).receiveResult((Intent) top[2], shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
            }
            ((ActivityController<?>) stack.peek()[0]).restart().resume();
        }
        return moved;
    }

    /** The view named by KEY (its id, text, a field's hint or a spinner's shown item), KEY@N for the N-th; a shown dialog's first. */
    private View find(String key) {
        // "OK@2" searches for OK and returns the second match; a key without @N returns the first.
        int n = 1;
        if (key.matches(".+@\\d+")) {
            n = Integer.parseInt(key.substring(key.lastIndexOf('@') + 1));
            key = key.substring(0, key.lastIndexOf('@'));
        }
        ArrayList<View> found = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A showing dialog is searched first, so its matches come before those of the screen
        // beneath.
        if (dialog != null && dialog.isShowing()) find(dialog.getWindow().getDecorView(), key, found);
        find(current().getWindow().getDecorView(), key, found);
        if (found.size() < n) throw new IllegalArgumentException("no view: " + key + (n > 1 ? "@" + n : ""));
        return found.get(n - 1);
    }

    // Hidden views are skipped with their children; a matching view is added without looking
    // inside it, so a group whose id matches hides matching children.
    private void find(View view, String key, ArrayList<View> found) {
        if (view.getVisibility() != View.VISIBLE) return;
        // A key matches the view's resource entry name, its shown text (a spinner's selected item)
        // or an EditText's hint.
        if (key.equals(idName(view)) || key.equals(text(view)) || view instanceof EditText && key.equals(String.valueOf(((EditText) view).getHint()))) {
            found.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), key, found);
        }
    }

    /** Splits "KEY TEXT", where KEY may hold spaces: the longest KEY that names a view. */
    private String[] split(String rest) {
        // Tries cuts from the whole string back to each earlier space. For "First name Ann", the
        // whole line is tried first, then "First name", which returns [First name, Ann] when a
        // view has that text. The loop ends when no space is left.
        for (int cut = rest.length(); cut > 0; cut = rest.lastIndexOf(' ', cut - 1)) {
            try {
                find(rest.substring(0, cut));
                return new String[] {rest.substring(0, cut), rest.substring(cut).trim()};
            } catch (IllegalArgumentException e) {
                // Shorter keys next.
            }
        }
        throw new IllegalArgumentException("no view: " + rest);
    }

    // Spinner is checked first because it is not a TextView; other views give null, which never
    // equals a key.
    private static String text(View view) {
        return view instanceof Spinner ? String.valueOf(((Spinner) view).getSelectedItem())
                : view instanceof TextView ? String.valueOf(((TextView) view).getText()) : null;
    }

    // An id with no resource entry name throws here and counts as no id.
    private String idName(View view) {
        try {
            return view.getId() == View.NO_ID ? null : view.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            return null;
        }
    }

    // A spinner selects the item whose string form equals the text; any other view is clicked, so
    // radio buttons and checkboxes work as well.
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

    /** Installs another app that uses the network, as a phone has. */
    private void installApp(String packageName, String label) {
        // The record holds only the package name, the label and the INTERNET permission.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.requestedPermissions = new String[] {"android.permission.INTERNET"};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Downloads an update as the Dart side would: a file in the updates folder of the app's
     * storagePath that the package manager reads as this app at VERSION, signed like the installed
     * app; installs from this app are allowed. $UPDATE and $SHA256 name the file and its hash.
     */
    private void update(long version) throws Exception {
        // For example, "update 42" writes updates/update-42.apk holding the text "update 42"; only
        // the archive record set below describes it as a package.
        File file = new File(app.getFilesDir().getCanonicalFile(), "public-communication/updates/update-" + version + ".apk");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), ("update " + version).getBytes(StandardCharsets.UTF_8));
        ShadowPackageManager manager = shadowOf(app.getPackageManager());
        PackageInfo installed = manager.getInternalMutablePackageInfo(app.getPackageName());
        if (installed.signingInfo == null) {
            // Robolectric's record of the installed app has no signer, which Android's always has.
            installed.signingInfo = Shadow.newInstanceOf(SigningInfo.class);
            ((ShadowSigningInfo) Shadow.extract(installed.signingInfo)).setSignatures(new Signature[] {new Signature("0a0b0c0d")});
        }
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.setLongVersionCode(version);
        // Sharing the installed app's signingInfo makes the archive's signer equal the installed
        // one.
        archive.signingInfo = installed.signingInfo;
        // getPackageArchiveInfo on this path now returns the record, giving the version and signer
        // without parsing the file.
        manager.setPackageArchiveInfo(file.getPath(), archive);
        manager.setCanRequestPackageInstalls(true);
        // The hash of the bytes written above, as lowercase hex, which scripts use as $SHA256.
        String hex = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath())));
        vars.put("$UPDATE", file.getPath());
        vars.put("$SHA256", hex);
        System.out.println("[start] update " + version + ": " + file + " sha256 " + hex);
    }

    /**
     * The installer's part for a committed session: as for an ordinary app, it asks the user to
     * confirm (STATUS_PENDING_USER_ACTION with the confirmation screen), then reports the outcome.
     */
    @Implements(PackageInstaller.Session.class)
    public static class ShadowInstallerSession extends ShadowPackageInstaller.ShadowSession {
        /**
         * The status receiver of the latest commit; answer sends to it, so a confirmation always
         * goes to the most recently committed session.
         */
        private static IntentSender pending;

        @Implementation
        protected void commit(IntentSender statusReceiver) {
            pending = statusReceiver;
            // Once the app starts the confirmation intent sent with this status, follow sees the
            // CONFIRM_INSTALL action and calls answer with the final status.
            answer(PackageInstaller.STATUS_PENDING_USER_ACTION, new Intent(CONFIRM_INSTALL));
        }

        static void answer(int status, Intent confirm) {
            try {
                // The status, plus the confirmation intent for the pending step, travel as extras
                // of one intent.
                pending.sendIntent(RuntimeEnvironment.getApplication(), 0, new Intent()
                        .putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(Intent.EXTRA_INTENT, confirm), null, null);
            } catch (IntentSender.SendIntentException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * The widget's token: over the captcha overlay while it is up, the page posts it as a
     * "verified" event with the overlay's nonce; on the captcha screen it goes to the page's bridge.
     */
    private void token(String value) throws Exception {
        // The overlay takes precedence; the screen's page is used only while no overlay popup
        // shows.
        TurnstileView overlay = overlay();
        if (overlay != null) {
            ((JsBridge) shadowOf(overlay.webView).getJavascriptInterface("T0Challenge")).postMessage(
                    new JSONObject().put("nonce", overlay.nonce).put("type", "verified").put("token", value).toString());
            return;
        }
        // The first WebView on the current screen; its bridge registered as MI1980 receives the
        // token.
        View web = find(current().getWindow().getDecorView(), WebView.class);
        ((TurnstileBridge) shadowOf((WebView) web).getJavascriptInterface("MI1980")).done(value);
    }

    /** The captcha overlay while its popup is up, or null. */
    private static TurnstileView overlay() {
        // Counts only while its popup shows; an overlay whose popup is hidden or not yet made
        // gives null.
        TurnstileView overlay = CoreConfigs.securityOverlay;
        return overlay != null && overlay.popup != null && overlay.popup.isShowing() ? overlay : null;
    }

    // Depth-first, returning the first match in child order; unlike the key search, it also looks
    // inside hidden views.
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
        // Only a dialog still showing is printed, above the screen's views.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  [dialog]");
            print(dialog.getWindow().getDecorView(), "    ");
        }
        print(current().getWindow().getDecorView(), "  ");
        TurnstileView overlay = overlay();
        if (overlay != null) {
            System.out.println("  [captcha overlay] " + overlay.webView.getUrl());
        }
        // The state comes from the tracked controller, while the status is TunService's static
        // field.
        System.out.println("  service: " + (service == null ? "stopped" : "running") + " · " + TunService.status);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            System.out.println("  notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " · " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }

    // Prints a line only for a view with an id, non-empty text or a hint; containers are walked
    // either way.
    private void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        String id = idName(view);
        String text = text(view);
        // An empty field shows its hint in place of its text, as in: EditText #email (hint
        // "Email").
        String hint = view instanceof EditText && text.isEmpty() && ((EditText) view).getHint() != null
                ? " (hint \"" + ((EditText) view).getHint() + "\")" : "";
        if (id != null || text != null && !text.isEmpty() || !hint.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + (id == null ? "" : " #" + id)
                    + (text == null || !hint.isEmpty() ? "" : " \"" + text + "\"") + hint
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

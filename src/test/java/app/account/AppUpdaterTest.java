/*
 * Checks how AppUpdater turns panel failures into error codes and user-facing texts, and which
 * files it accepts as an update package. The first test feeds ApiException instances with
 * different statuses and codes through errorCode and toUserError. The second writes real files
 * under the app's communication folder and drives resolveUpdateFile and prepareUpdate through
 * refusal, which returns the message of the IllegalArgumentException thrown or fails when the call
 * succeeds.
 */
package app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import app.AppTestBase;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The error codes and texts the host answers with, and the checks on an update file. */
public class AppUpdaterTest extends AppTestBase {
    /**
     * Only the message of the mapped error matters here, whether toUserError hands back the same
     * exception or a new one.
     */
    private static String userMessage(Exception error) {
        return AppUpdater.toUserError(error).getMessage();
    }

    @Test
    public void errorCodesAndUserTexts() {
        // An explicit code wins over the HTTP status: 403 carrying AUTH_RATE_LIMITED reports that
        // code, not a status-based one.
        assertEquals("AUTH_RATE_LIMITED", AppUpdater.errorCode(new ApiException("m", 403, "AUTH_RATE_LIMITED", true)));
        // The code is upper-cased, so device_banned is reported as DEVICE_BANNED.
        assertEquals("DEVICE_BANNED", AppUpdater.errorCode(new ApiException(403, "m", "device_banned")));
        assertEquals("NO_SUBSCRIPTION", AppUpdater.errorCode(new ApiException(403, "m", "NO_SUBSCRIPTION")));
        // A 401 is reported as HTTP_401 whatever code it carries, unlike the 403 cases above.
        assertEquals("HTTP_401", AppUpdater.errorCode(new ApiException(401, "m", "NO_SUBSCRIPTION")));
        // NO_SUBSCRIPTION is read from /user/info only from integral zeros.
        assertEquals(Arrays.asList(true, false, false),
                Arrays.asList(AppUpdater.isZero(0L), AppUpdater.isZero(0.0), AppUpdater.isZero("0")));

        // A ban, an expired login and a 400 with its own text are each returned as the very same
        // instance, not wrapped.
        for (ApiException kept : new ApiException[]{new ApiException(403, "x", "DEVICE_BANNED"),
                new ApiException(401, "x", "AUTH_EXPIRED"), new ApiException(400, "邮箱或密码错误")}) {
            assertSame(kept, AppUpdater.toUserError(kept));
        }
        // A 401 with any other code becomes a new exception whose message asks the user to log in
        // again, with the original code E kept in detail.
        ApiException expired = (ApiException) AppUpdater.toUserError(new ApiException(401, "x", "E"));
        assertEquals("登录已失效，请重新登录 E", expired.getMessage() + " " + expired.detail);
        // A 403 with no code at all is mapped to PLAN_UNAVAILABLE.
        assertEquals("PLAN_UNAVAILABLE", AppUpdater.errorCode((ApiException) AppUpdater.toUserError(new ApiException(403, "x"))));
        // A request that got no answer is a network error, even when its text names the profile.
        assertEquals("网络异常，请稍后重试", userMessage(new ApiException("Profile 解析失败", new RuntimeException())));
        // A status-0 error saying the profile version is incompatible becomes the text asking the
        // user to upgrade the client.
        assertEquals("当前版本过旧，请升级客户端", userMessage(new ApiException(0, "Profile 版本不兼容，请升级客户端")));
        // A 502 keeps its status after mapping.
        assertEquals(502, ((ApiException) AppUpdater.toUserError(new ApiException(502, "x"))).code);
        // Other profile errors, and exceptions that are not ApiException such as a JSON failure,
        // fall back to the route-configuration error text.
        assertEquals("线路配置异常，请稍后重试", userMessage(new ApiException(0, "Profile 已过期，请刷新")));
        assertEquals("线路配置异常，请稍后重试", userMessage(new IllegalStateException("bad JSON")));
    }

    /**
     * A functional interface whose run may throw checked exceptions, which Runnable does not
     * allow.
     */
    private interface Call {
        void run() throws Exception;
    }

    /**
     * Only IllegalArgumentException counts as a refusal; any other exception propagates and fails
     * the test, and a call that returns normally fails with "not refused".
     */
    private static String refusal(Call call) throws Exception {
        try {
            call.run();
        } catch (IllegalArgumentException e) {
            return e.getMessage();
        }
        throw new AssertionError("not refused");
    }

    /**
     * Creates missing parent folders first and returns the written path as text, the form the
     * methods under test take.
     */
    private static String write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        return Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8)).toString();
    }

    @Test
    public void updateFileMustBeANonEmptyApkDirectlyInTheUpdatesFolder() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        File updates = new File(AppUpdater.getCommunicationDir(activity), "updates");
        // The upper-case .APK extension is accepted, so the extension check ignores case, and the
        // result is the canonical file.
        String apk = write(new File(updates, "Update.APK"), "x");
        assertEquals(new File(apk).getCanonicalFile(), AppUpdater.resolveUpdateFile(activity, apk));
        // A real file just outside the updates folder, so the ../ path below is refused for where
        // it points, not because nothing is there.
        write(new File(updates.getParentFile(), "outside.apk"), "x");
        String invalid = "更新安装包路径无效";
        // Each case gets the same invalid-path text: an empty path, a file in a subfolder, a path
        // climbing out with .., a non-apk extension and an empty apk.
        for (String bad : new String[]{"", write(new File(updates, "sub/u.apk"), "x"), updates + "/../outside.apk",
                write(new File(updates, "u.zip"), "x"), write(new File(updates, "empty.apk"), "")}) {
            assertEquals(bad, invalid, refusal(() -> AppUpdater.resolveUpdateFile(activity, bad)));
        }
        // The hash is checked before the archive is read.
        assertEquals("更新安装包校验失败，请重新下载", refusal(() -> AppUpdater.prepareUpdate(activity, apk, "0".repeat(64), 9999)));
        // An updates folder that is a link to elsewhere is refused.
        File elsewhere = new File(activity.getCacheDir(), "elsewhere");
        write(new File(elsewhere, "u.apk"), "x");
        // The real updates folder is moved aside rather than deleted, so a symbolic link can take
        // its name.
        Files.move(updates.toPath(), new File(activity.getCacheDir(), "old").toPath());
        Files.createSymbolicLink(updates.toPath(), elsewhere.toPath());
        try {
            assertEquals(invalid, refusal(() -> AppUpdater.resolveUpdateFile(activity, updates + "/u.apk")));
        } finally {
            // Removes the link even when the assertion fails.
            Files.delete(updates.toPath());
        }
    }
}

/*
 * Handles several unrelated jobs in one class, with the integer kind and the two untyped slots
 * deciding which methods apply. The account methods check input, read the token from the
 * SessionStore inside the ApiClient, call sendRequest, and unwrap the response through
 * parseDataObject or parseDataArray before checking its shape. The latency methods keep a
 * JSONObject cache that is mirrored into SharedPreferences. The Flutter methods look up a view id
 * in PlatformViewsController2 first and then fall back to PlatformViewsController. Every method
 * casts primary and secondary directly, so it works only on an instance built by the constructor
 * that stored the matching types there.
 */
package app.panel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;
import android.util.LongSparseArray;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import app.account.ApiException;
import app.account.CommissionOperations;
import app.account.CoreConfigs;
import app.account.ProbeResultBridge;
import app.account.SessionStore;
import app.account.SubscriptionInfo;

import app.bridge.BinaryReply;
import app.bridge.Callback;
import app.bridge.ComponentProvider;
import app.bridge.Messenger;

import app.cache.CacheOwner;
import app.cache.CacheSource;

import app.channel.ChannelDispatcher;
import app.channel.ChannelResult;
import app.channel.ConfigGeneration;
import app.channel.PlatformChannels;
import app.channel.PlatformViewsHandler;
import app.channel.SystemUiOverlay;
import app.channel.SystemUiStyle;
import app.channel.ViewMotion;
import app.channel.ViewRequest;
import app.channel.ViewResize;

import app.embedding.KeyEventCallback;
import app.embedding.KeyResponder;
import app.embedding.KeyboardState;
import app.embedding.MotionEventRef;

import app.enums.IntEnums;

import app.host.HostState;
import app.host.HostView;

import app.loader.Loader;

import app.messaging.BinaryHandler;
import app.messaging.CallHandler;
import app.messaging.JsonMethods;
import app.messaging.MessageCodec;
import app.messaging.MessageHandler;
import app.messaging.MessageReply;
import app.messaging.MethodCodec;
import app.messaging.StandardMethods;

import app.primitives.PrimitiveType;

import app.registry.ConstructorEntry;
import app.registry.ConstructorKey;
import app.registry.RegistryBuilder;

import app.text.CharacterCombiner;

import app.threads.CountingThreadFactory;

import app.transport.Channel;

import app.util.TextUtil;

import app.views.ViewRegistry;

import app.wrappers.WrapperEntry;

import io.flutter.embedding.engine.FlutterJNI;
import io.flutter.plugin.platform.PlatformViewsAccessibilityDelegate;
import io.flutter.plugin.platform.PlatformViewsController;
import io.flutter.plugin.platform.PlatformViewsController2;
import io.flutter.view.AccessibilityBridge;
import io.mi1980.poc.TunService;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.security.auth.x500.X500Principal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves several roles, selected by {@code kind}; {@code primary} and {@code secondary} hold the state of that role.
 */
public class PanelClient implements CallHandler, MessageReply, PlatformViewsAccessibilityDelegate,
        PlatformViewsHandler, BinaryHandler, CacheSource, KeyResponder {
    public static HostState hostState;
    /**
     * Filled on the first call to getDefault and returned unchanged on every later call.
     */
    public static PanelClient defaultInstance;
    public static PanelClient sharedInstance;
    /**
     * Fixed at construction. reply and onMessage switch on it, and several constructors switch on
     * it to decide what goes into the slots: 20 stores a ReentrantLock and a LinkedHashMap, 24 a
     * LongSparseArray and a PriorityQueue, and 19 a keystore alias.
     */
    public final int kind;
    /**
     * First untyped slot. Depending on kind it holds a Context, SharedPreferences, a key alias
     * string, a PlatformViewsController, a Channel, a lock, a map or a BinaryReply. Each method
     * casts it without checking, so a mismatch raises ClassCastException.
     */
    public Object primary;
    /**
     * Second untyped slot. The account methods keep the ApiClient here, the latency cache keeps
     * its parsed choices object (null until first read), and the platform-view methods keep the
     * PlatformViewsController2.
     */
    public Object secondary;

    /**
     * Stores both values without checks. The parameter order is secondary before primary, the
     * reverse of the field names. onMessage relies on this order when it builds the kind 11 reply
     * wrapper.
     */
    public PanelClient(int kind, Object secondary, Object primary) {
        this.kind = kind;
        this.secondary = secondary;
        this.primary = primary;
    }

    /**
     * Parses the whole body and requires an array under data. A missing, null or non-array data
     * raises ApiException with status 0. Malformed JSON fails earlier, as a JSONException from the
     * JSONObject constructor.
     */
    public static JSONArray parseDataArray(String body) throws JSONException, ApiException {
        JSONArray array = new JSONObject(body).optJSONArray("data");
        if (array == null) {
            throw new ApiException(0, "\u9762\u677f\u5217\u8868\u683c\u5f0f\u4e0d\u7b26\u5408\u63a5\u53e3\u7ea6\u5b9a");
        }
        return array;
    }

    /**
     * Puts the five editing values into a map exactly as given. Nothing checks that the selection
     * or composing offsets fall inside the text.
     */
    public static HashMap editingState(String text, int selectionBase, int selectionExtent, int composingBase,
            int composingExtent) {
        HashMap map = new HashMap<>();
        map.put("text", text);
        map.put("selectionBase", selectionBase);
        map.put("selectionExtent", selectionExtent);
        map.put("composingBase", composingBase);
        map.put("composingExtent", composingExtent);
        return map;
    }

    /**
     * Builds the shared instance once, with kind 21. primary gets a Loader holding a new
     * FlutterJNI and a cached thread pool, and secondary gets a ComponentProvider built with 23.
     * There is no locking around the null check.
     */
    public static PanelClient getDefault() {
        if (defaultInstance == null) {
            ComponentProvider provider = new ComponentProvider(23);
            CountingThreadFactory threadFactory = new CountingThreadFactory();
            // Sets the counter before the factory is handed to the pool, so it starts from 0.
            threadFactory.count = 0;
            ExecutorService executor = Executors.newCachedThreadPool(threadFactory);
            FlutterJNI flutterJni = new FlutterJNI();
            Loader loader = new Loader();
            // The Loader starts with ready and started both false; this method sets only its
            // fields.
            loader.ready = false;
            loader.started = false;
            loader.flutterJni = flutterJni;
            loader.executor = executor;
            // The bare constructor leaves both slots null, so they are filled right after it.
            PanelClient client = new PanelClient(21, false);
            client.primary = loader;
            client.secondary = provider;
            defaultInstance = client;
        }
        return defaultInstance;
    }

    /**
     * Always throws a 422 error that also carries the code AUTH_INPUT_INVALID, so a caller can
     * tell a rejected input apart from other 422 errors.
     */
    public static void throwInvalidAuthInput() throws ApiException {
        throw new ApiException(422, "\u8ba4\u8bc1\u53c2\u6570\u65e0\u6548\uff0c\u8bf7\u68c0\u67e5\u540e\u91cd\u8bd5",
                "AUTH_INPUT_INVALID");
    }

    /**
     * Same contract as parseDataArray, but requires a JSON object under data.
     */
    public static JSONObject parseDataObject(String body) throws JSONException, ApiException {
        JSONObject object = new JSONObject(body).optJSONObject("data");
        if (object == null) {
            throw new ApiException(0, "\u9762\u677f\u54cd\u5e94\u683c\u5f0f\u4e0d\u7b26\u5408\u63a5\u53e3\u7ea6\u5b9a");
        }
        return object;
    }

    /**
     * Maps order statuses 0 to 4 to one fixed message each. Any other value, negatives included,
     * gives a generic message with the number embedded. For example, 7 returns that message
     * containing 7.
     */
    public static String orderStatusText(int status) {
        if (status != 0) {
            if (status != 1) {
                if (status != 2) {
                    if (status != 3) {
                        if (status != 4) {
                            return "\u672a\u77e5\u72b6\u6001\uff08" + status + "\uff09";
                        }
                        return "\u6298\u62b5\u5173\u8054\u8ba2\u5355";
                    }
                    return "\u5df2\u5b8c\u6210";
                }
                return "\u5df2\u53d6\u6d88";
            }
            return "\u5df2\u652f\u4ed8\uff0c\u7b49\u5f85\u5f00\u901a";
        }
        return "\u5f85\u652f\u4ed8";
    }

    /**
     * Trims the address only for the pattern match; callers trim it again before sending. A null
     * address fails the same way as a malformed one, with status 422.
     */
    public static void requireEmail(String email) throws ApiException {
        if (email == null || !Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()) {
            throw new ApiException(422, "\u8bf7\u8f93\u5165\u6709\u6548\u90ae\u7bb1");
        }
    }

    /**
     * Counts Unicode code points rather than chars, so a surrogate pair such as an emoji counts as
     * one. A null password counts as 0 and fails. With limitLength the allowed range is 8 to 64;
     * without it only the minimum of 8 applies.
     */
    public static void requirePassword(String password, boolean limitLength) {
        try {
            int length = 0;
            if (password != null) {
                length = password.codePointCount(0, password.length());
            }
            if (length < 8 || limitLength && length > 64) {
                throw new ApiException(422,
                        limitLength ? "\u5bc6\u7801\u9700\u8981 8\u201364 \u4e2a\u5b57\u7b26"
                        : "\u5bc6\u7801\u81f3\u5c11\u9700\u8981 8 \u4e2a\u5b57\u7b26");
            }
        } catch (Throwable thrown) {
            // ApiException is rethrown unchanged even though this method declares no checked
            // exception.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Accepts any non-empty string of at most 128 chars and checks no characters. For that reason
     * orderDetail and orderStatus URL-encode the value before putting it in a query.
     */
    public static void requireTradeNo(String tradeNo) throws ApiException {
        if (tradeNo == null || tradeNo.isEmpty() || tradeNo.length() > 128) {
            throw new ApiException(422, "\u8ba2\u5355\u53f7\u65e0\u6548");
        }
    }

    /**
     * Turns a list of orientation labels into one integer. Each label ORs one bit into mask.
     * firstMask keeps the mask as it was after the first label, and it settles combinations that
     * are ambiguous. An empty array returns -1.
     */
    public static int parseOrientations(PanelClient owner, JSONArray array) {
        try {
            int landscape = 0;
            int index = 0;
            int mask = 0;
            int firstMask = 0;
            // Each label must match one of the four values; otherwise NoSuchFieldException is
            // raised. The labelled continue moves on to the next label once a match is found.
            outer: while (index < array.length()) {
                String name = array.getString(index);
                for (int value : IntEnums.values(4)) {
                    String label;
                    // Values 1 to 4 map to the four labels. Any other value from IntEnums.values
                    // reaches throw null, which raises NullPointerException.
                    if (value != 1) {
                        if (value != 2) {
                            if (value != 3) {
                                if (value != 4) {
                                    throw null;
                                }
                                label = "DeviceOrientation.landscapeRight";
                            } else {
                                label = "DeviceOrientation.landscapeLeft";
                            }
                        } else {
                            label = "DeviceOrientation.portraitDown";
                        }
                    } else {
                        label = "DeviceOrientation.portraitUp";
                    }
                    if (label.equals(name)) {
                        // The bit comes from the ordinal: 0 sets 1, 1 sets 4, 2 sets 2 and 3 sets
                        // 8. Repeating a label sets the same bit again and changes nothing.
                        int ordinal = IntEnums.ordinal(value);
                        if (ordinal != 0) {
                            if (ordinal != 1) {
                                if (ordinal != 2) {
                                    if (ordinal == 3) {
                                        mask |= 8;
                                    }
                                } else {
                                    mask |= 2;
                                }
                            } else {
                                mask |= 4;
                            }
                        } else {
                            mask |= 1;
                        }
                        // Set only once, so it holds the single bit of the first label.
                        if (firstMask == 0) {
                            firstMask = mask;
                        }
                        index++;
                        continue outer;
                    }
                }
                throw new NoSuchFieldException(TextUtil.concat("No such DeviceOrientation: ", name));
            }
            // Single-bit masks map directly: 1 falls to default and returns 1, 2 returns
            // landscape, 4 returns 9 and 8 returns 8. Pairs and triples mostly go through
            // firstMask. Mask 5 returns 12, 10 returns 11, 11 returns 2 and 15 returns 13.
            if (mask != 0) {
                switch (mask) {
                    case 2:
                        return landscape;
                    case 3:
                    case 6:
                    case 7:
                    case 9:
                    case 12:
                    case 13:
                    case 14:
                        // For these mixed masks the first label decides the result. A first bit of
                        // 2 returns landscape, 4 returns 9 and 8 returns 8, while 1 breaks out to
                        // return 1. For example, bits 4 then 2 make mask 6 with firstMask 4, which
                        // returns 9.
                        if (firstMask != 2) {
                            if (firstMask != 4) {
                                if (firstMask != 8) {
                                    break;
                                }
                                return 8;
                            }
                            return 9;
                        }
                        return landscape;
                    case 4:
                        return 9;
                    case 5:
                        return 12;
                    case 8:
                        return 8;
                    case 10:
                        return 11;
                    case 11:
                        return 2;
                    case 15:
                        return 13;
                    default:
                        break;
                }
                return 1;
            }
            // Reached only when no label was given.
            return -1;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Matches names against encodedName. Ordinal 0 adds TOP_OVERLAYS and ordinal 1 adds
     * BOTTOM_OVERLAYS, and repeated names are added again. An unknown name raises
     * NoSuchFieldException. An empty array gives an empty list.
     */
    public static ArrayList parseOverlays(PanelClient owner, JSONArray array) throws NoSuchFieldException,
            JSONException {
        ArrayList list = new ArrayList<>();
        int index = 0;
        outer: while (index < array.length()) {
            String name = array.getString(index);
            for (SystemUiOverlay overlay : SystemUiOverlay.values()) {
                if (overlay.encodedName.equals(name)) {
                    int ordinal = overlay.ordinal();
                    if (ordinal != 0) {
                        if (ordinal == 1) {
                            list.add(SystemUiOverlay.BOTTOM_OVERLAYS);
                        }
                    } else {
                        list.add(SystemUiOverlay.TOP_OVERLAYS);
                    }
                    index++;
                    continue outer;
                }
            }
            throw new NoSuchFieldException(TextUtil.concat("No such SystemUiOverlay: ", name));
        }
        return list;
    }

    /**
     * Uses the same label scan as parseOrientations. A matched value with ordinal 0, 1 or 2
     * returns 1, 2 or 3, and any other ordinal returns 4. A name that matches no label raises
     * NoSuchFieldException, rethrown unchecked through sneakyThrow.
     */
    public static int parseSystemUiMode(PanelClient owner, String name) {
        try {
            for (int value : IntEnums.values(4)) {
                String label;
                if (value != 1) {
                    if (value != 2) {
                        if (value != 3) {
                            if (value != 4) {
                                throw null;
                            }
                            label = "SystemUiMode.edgeToEdge";
                        } else {
                            label = "SystemUiMode.immersiveSticky";
                        }
                    } else {
                        label = "SystemUiMode.immersive";
                    }
                } else {
                    label = "SystemUiMode.leanBack";
                }
                if (label.equals(name)) {
                    int ordinal = IntEnums.ordinal(value);
                    if (ordinal != 0) {
                        if (ordinal != 1) {
                            if (ordinal != 2) {
                                return 4;
                            }
                            return 3;
                        }
                        return 2;
                    }
                    return 1;
                }
            }
            throw new NoSuchFieldException(TextUtil.concat("No such SystemUiMode: ", name));
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * org.json isNull is true for both a missing key and JSON null. Unset colours and contrast
     * flags therefore become null and unset brightness becomes 0, which lets the style tell unset
     * apart from set. A present value of the wrong type raises JSONException from getInt,
     * getString or getBoolean.
     */
    public static SystemUiStyle parseSystemUiStyle(PanelClient owner, JSONObject object) throws JSONException {
        Integer statusBarColor = !object.isNull("statusBarColor") ? Integer.valueOf(object.getInt("statusBarColor"))
                : null;
        int statusBarBrightness = !object.isNull("statusBarIconBrightness")
                ? TextUtil.parseBrightness(object.getString("statusBarIconBrightness")) : 0;
        Boolean statusBarContrast = !object.isNull("systemStatusBarContrastEnforced")
                ? Boolean.valueOf(object.getBoolean("systemStatusBarContrastEnforced")) : null;
        Integer navigationBarColor = !object.isNull("systemNavigationBarColor")
                ? Integer.valueOf(object.getInt("systemNavigationBarColor")) : null;
        int navigationBarBrightness = !object.isNull("systemNavigationBarIconBrightness")
                ? TextUtil.parseBrightness(object.getString("systemNavigationBarIconBrightness")) : 0;
        Integer dividerColor = !object.isNull("systemNavigationBarDividerColor")
                ? Integer.valueOf(object.getInt("systemNavigationBarDividerColor")) : null;
        Boolean navigationBarContrast = !object.isNull("systemNavigationBarContrastEnforced")
                ? Boolean.valueOf(object.getBoolean("systemNavigationBarContrastEnforced")) : null;
        return new SystemUiStyle(statusBarColor, statusBarBrightness, statusBarContrast, navigationBarColor,
                navigationBarBrightness, dividerColor, navigationBarContrast);
    }

    /** Formats an amount in cents as "label 12.34"; non-integer or negative amounts are reported as invalid. */
    public static String formatPrice(Object amount, String label) {
        try {
            // A Java null or JSON null means the item has no price. That gives the separate
            // not-purchasable message rather than the invalid-amount one.
            if (amount != null && amount != JSONObject.NULL) {
                // A non-numeric value makes the BigDecimal constructor throw, and the catch turns
                // that into the invalid-amount message.
                BigDecimal decimal = new BigDecimal(amount.toString());
                // Zero is swapped for a scale-0 zero so it passes directly. Any other value passes
                // only if stripping trailing zeros leaves a scale of 0 or less. So 1200.0 passes,
                // since it strips to scale -2, while 12.5 fails.
                if (decimal.signum() >= 0 && (decimal.signum() == 0 ? new BigDecimal(BigInteger.ZERO, 0)
                        : decimal.stripTrailingZeros()).scale() <= 0) {
                    // A null or empty label falls back to a fixed default label. For example, 1234
                    // with label "Plan" gives "Plan 12.34" after movePointLeft(2) and setScale(2).
                    return new StringBuilder().append(label == null || label.isEmpty() ? "\u91d1\u989d" : label)
                            .append(" ").append(decimal.movePointLeft(2).setScale(2).toPlainString()).toString();
                }
                return "\u91d1\u989d\u5f02\u5e38";
            }
            return "\u4e0d\u53ef\u8d2d\u4e70";
        } catch (Exception e) {
            return "\u91d1\u989d\u5f02\u5e38";
        }
    }

    /**
     * Runs only when the guest config has auth_email_first set to 1. The server's next step must
     * be password or register. Only that one field is returned, and everything else in data is
     * dropped.
     */
    public JSONObject identifyEmail(String email) throws JSONException, ApiException {
        requireEmail(email);
        if (guestConfig().optInt("auth_email_first", 0) != 1) {
            throw new ApiException(0, "\u5f53\u524d\u9762\u677f\u672a\u542f\u7528\u90ae\u7bb1\u81ea\u52a8\u8bc6\u522b");
        }
        // The lookup is sent without a token; the email is trimmed before sending.
        String next = parseDataObject(((ApiClient) secondary)
                .sendRequest("POST", "/passport/auth/flow", new JSONObject().put("email", email.trim()).toString(), null))
                .optString("next", "");
        if (!"password".equals(next) && !"register".equals(next)) {
            throw new ApiException(0, "\u8d26\u53f7\u67e5\u8be2\u7ed3\u679c\u4e0d\u5b8c\u6574\uff0c\u8bf7\u91cd\u8bd5");
        }
        return new JSONObject().put("next", next);
    }

    /**
     * confirmed must be true before any request is made. The server must answer with data equal to
     * Boolean true. A string "true" or the number 1 counts as unconfirmed.
     */
    public void cancelOrder(String tradeNo, boolean confirmed) throws JSONException, ApiException {
        requireTradeNo(tradeNo);
        if (!confirmed) {
            throw new ApiException(422, "\u8bf7\u5148\u786e\u8ba4\u53d6\u6d88\u8ba2\u5355");
        }
        String body = authorizedPost("/user/order/cancel", new JSONObject().put("trade_no", tradeNo).toString());
        if (!Boolean.TRUE.equals(new JSONObject(body).opt("data"))) {
            throw new ApiException(0,
                    "\u53d6\u6d88\u7ed3\u679c\u672a\u786e\u8ba4\uff0c\u8bf7\u5237\u65b0\u8ba2\u5355\u72b6\u6001");
        }
    }

    /**
     * Only checks oldPassword for emptiness, so a null value raises NullPointerException. The new
     * password must be 8 to 64 code points. Success requires data to be exactly Boolean true.
     */
    public void changePassword(String oldPassword, String newPassword) throws JSONException, ApiException {
        if (oldPassword.isEmpty()) {
            throw new ApiException(422, "\u8bf7\u8f93\u5165\u5f53\u524d\u5bc6\u7801");
        }
        requirePassword(newPassword, true);
        String body = authorizedPost("/user/changePassword",
                new JSONObject().put("old_password", oldPassword).put("new_password", newPassword).toString());
        if (!Boolean.TRUE.equals(new JSONObject(body).opt("data"))) {
            throw new ApiException(0,
                    "\u4fee\u6539\u5bc6\u7801\u7ed3\u679c\u672a\u786e\u8ba4\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55\u540e\u68c0\u67e5");
        }
    }

    /**
     * code must be non-null; it is trimmed and must be 1 to 128 chars. planId must fit in a
     * positive int, and period must be one of the nine price keys. All three checks run before the
     * request.
     */
    public JSONObject checkCoupon(long planId, String code, String period) throws JSONException, ApiException {
        String trimmed = code.trim();
        if (trimmed.isEmpty() || trimmed.length() > 128) {
            throw new ApiException(422, "\u8bf7\u8f93\u5165\u6709\u6548\u4f18\u60e0\u7801");
        }
        if (planId <= 0L || planId > Integer.MAX_VALUE) {
            throw new ApiException(422, "\u8bf7\u5148\u9009\u62e9\u6709\u6548\u5957\u9910");
        }
        if (!period.matches("(?:week_price|month_price|quarter_price|half_year_price|year_price|two_year_price|three_year_price|onetime_price|reset_price)")) {
            throw new ApiException(422, "\u4ed8\u6b3e\u5468\u671f\u65e0\u6548");
        }
        JSONObject coupon = parseDataObject(authorizedPost("/user/coupon/check",
                new JSONObject().put("code", trimmed).put("plan_id", planId).toString()));
        // limit_period may be absent, JSON null or an array. If it is present with any other type,
        // the response is treated as incomplete.
        JSONArray periods = coupon.optJSONArray("limit_period");
        boolean hasPeriods = coupon.has("limit_period");
        int keyIndex = 0;
        if (hasPeriods && !coupon.isNull("limit_period") && periods == null) {
            throw new ApiException(0, "\u4f18\u60e0\u7801\u4fe1\u606f\u4e0d\u5b8c\u6574\uff0c\u8bf7\u91cd\u65b0\u9a8c\u8bc1");
        }
        // An empty or missing list means no period restriction. A non-empty list must contain only
        // strings and must include the requested period. For example, [month_price, year_price]
        // with quarter_price gives status 422.
        if (periods != null && periods.length() > 0) {
            int matched = 0;
            for (int index = 0; index < periods.length(); index++) {
                if (!(periods.opt(index) instanceof String)) {
                    throw new ApiException(0,
                            "\u4f18\u60e0\u7801\u4fe1\u606f\u4e0d\u5b8c\u6574\uff0c\u8bf7\u91cd\u65b0\u9a8c\u8bc1");
                }
                if (period.equals(periods.getString(index))) {
                    matched = 1;
                }
            }
            if (matched == 0) {
                throw new ApiException(422,
                        "\u8be5\u4f18\u60e0\u7801\u4e0d\u9002\u7528\u4e8e\u5f53\u524d\u4ed8\u6b3e\u5468\u671f");
            }
        }
        // Copies only six known keys. code is then overwritten with the trimmed input, so the
        // caller sees the code it actually sent.
        JSONObject result = new JSONObject();
        String[] keys = {"code", "name", "type", "value", "limit_plan_ids", "limit_period"};
        for (; keyIndex < 6; keyIndex++) {
            String key = keys[keyIndex];
            if (coupon.has(key)) {
                result.put(key, coupon.opt(key));
            }
        }
        result.put("code", trimmed);
        return result;
    }

    /**
     * Method 0 is allowed only for a pending order whose total is exactly zero, and the order
     * detail is fetched first to check this. Other method ids up to Integer.MAX_VALUE go straight
     * to checkout.
     */
    public JSONObject checkoutOrder(long method, String tradeNo, String token, boolean confirmed)
            throws UnsupportedEncodingException, JSONException, ApiException {
        requireTradeNo(tradeNo);
        if (!confirmed) {
            throw new ApiException(422, "\u8bf7\u5148\u786e\u8ba4\u652f\u4ed8\u8ba2\u5355");
        }
        if (method < 0L || method > Integer.MAX_VALUE) {
            throw new ApiException(422, "\u652f\u4ed8\u65b9\u5f0f\u65e0\u6548");
        }
        if (method == 0L) {
            JSONObject order = orderDetail(tradeNo);
            Object total = order.opt("total_amount");
            Number number;
            // status must be 0, and total_amount must be a finite Number equal to 0.0. A string
            // total such as "0" fails the instanceof check.
            if (order.optInt("status", -1) != 0 || !(total instanceof Number)
                    || !Double.isFinite((number = (Number) total).doubleValue()) || number.doubleValue() != 0.0) {
                throw new ApiException(422, "\u8bf7\u5237\u65b0\u8ba2\u5355\u5e76\u9009\u62e9\u652f\u4ed8\u65b9\u5f0f");
            }
        }
        JSONObject request = new JSONObject().put("trade_no", tradeNo).put("method", method);
        // A blank token is left out. A non-blank token is sent untrimmed and may be at most 4096
        // chars.
        if (token != null && !token.trim().isEmpty()) {
            if (token.length() > 4096) {
                throw new ApiException(422, "\u652f\u4ed8\u53c2\u6570\u65e0\u6548");
            }
            request.put("token", token);
        }
        JSONObject response = new JSONObject(authorizedPost("/user/order/checkout", request.toString()));
        Object type = response.opt("type");
        if (!(type instanceof Number)) {
            throw new ApiException(0,
                    "\u652f\u4ed8\u54cd\u5e94\u7f3a\u5c11\u7c7b\u578b\uff0c\u8bf7\u5237\u65b0\u8ba2\u5355\u72b6\u6001");
        }
        int typeValue = ((Number) type).intValue();
        // type must lie in -1 to 10, and data must be present and not JSON null. A fractional type
        // is truncated by intValue before the range check, so 2.7 becomes 2.
        if (typeValue < -1 || typeValue > 10 || !response.has("data") || response.isNull("data")) {
            throw new ApiException(0,
                    "\u652f\u4ed8\u54cd\u5e94\u683c\u5f0f\u672a\u77e5\uff0c\u8bf7\u5237\u65b0\u8ba2\u5355\u72b6\u6001");
        }
        // Only type and data are always returned. app_url and open_in_browser are added only when
        // their conditions hold.
        JSONObject result = new JSONObject().put("type", typeValue).put("data", response.get("data"));
        Object appUrl = response.opt("app_url");
        // app_url is passed on only when CoreConfigs.isPaymentUrl accepts it; otherwise it is left out
        // silently.
        if (appUrl instanceof String && CoreConfigs.isPaymentUrl((String) appUrl)) {
            result.put("app_url", appUrl);
        }
        // Added only when true; a missing or false flag leaves the key out.
        if (response.optBoolean("open_in_browser", false)) {
            result.put("open_in_browser", true);
        }
        return result;
    }

    /**
     * Replaces the cache with an empty object rather than null. choices() rereads preferences only
     * when the cache is null, so the removed value is never read back before the asynchronous
     * apply finishes.
     */
    public synchronized void clearChoices() {
        secondary = new JSONObject();
        ((SharedPreferences) primary).edit().remove("choices").apply();
    }

    /**
     * Looks up the pending commission submission stored under the account fingerprint. When
     * confirm is set, it also asks whether the server's user info shows that submission as done.
     */
    public JSONObject commissionStatus(boolean confirm) throws NoSuchAlgorithmException, JSONException, ApiException {
        CommissionOperations operations = commissionOperations();
        JSONObject result;
        // The fetch, the read and the clearing of the record all happen under
        // CommissionOperations.LOCK, so they do not interleave with other code holding that lock.
        synchronized (CommissionOperations.LOCK) {
            JSONObject info = CommissionOperations.dataObject(
                    ((ProbeResultBridge) operations.api).fetchWithSession("GET", "/user/info", null));
            String key = operations.accountFingerprint(info);
            String stored = ((SharedPreferences) ((SessionStore) operations.store).prefs).getString(key, "");
            // An empty stored value means nothing is pending, which produces the idle result.
            if (!stored.isEmpty()) {
                JSONObject pending = new JSONObject(stored);
                // Without confirm, or when the check is negative or throws, the pending kind is
                // reported as unknown. Exceptions from the check are swallowed.
                if (confirm) {
                    try {
                        if (operations.isWithdrawalConfirmed(pending, info)) {
                            // Success is reported only when putPreference empties the record. If
                            // that fails, the submission is still reported as pending.
                            if (((SessionStore) operations.store).putPreference(key, "")) {
                                return CommissionOperations.result("success", pending.getString("kind"),
                                        "\u5df2\u6838\u5b9e\u63d0\u4ea4\u6210\u529f");
                            }
                            return CommissionOperations.unknownResult(pending.optString("kind"));
                        }
                    } catch (Exception e) {}
                }
                return CommissionOperations.unknownResult(pending.optString("kind"));
            }
            result = CommissionOperations.result("idle", "", "");
        }
        return result;
    }

    /**
     * Raises 401 when no token is stored. Otherwise it builds a fresh CommissionOperations on
     * every call, from the Context in primary, a ProbeResultBridge around this instance and the
     * token, and the ApiClient's second value as a String.
     */
    public CommissionOperations commissionOperations() throws ApiException {
        ApiClient client = (ApiClient) this.secondary;
        String token = ((SessionStore) client.first).getAuthData();
        if (token == null) {
            throw new ApiException(401, "\u8bf7\u5148\u767b\u5f55");
        }
        return new CommissionOperations((Context) primary, new ProbeResultBridge(this, token), (String) client.second);
    }

    /**
     * The amount must be between 1 and 9999998 inclusive. The order is saved with plan_id 0 and
     * period deposit. The server must return the trade number as a string, which then has to pass
     * requireTradeNo.
     */
    public String createDeposit(long amount, boolean confirmed) throws JSONException, ApiException {
        if (!confirmed) {
            throw new ApiException(422, "\u8bf7\u5148\u786e\u8ba4\u5145\u503c\u91d1\u989d");
        }
        if (amount <= 0L || amount >= 9999999L) {
            throw new ApiException(422, "\u8bf7\u8f93\u5165\u6709\u6548\u5145\u503c\u91d1\u989d");
        }
        JSONObject request = new JSONObject().put("plan_id", 0).put("period", "deposit").put("deposit_amount", amount);
        Object data = new JSONObject(authorizedPost("/user/order/save", request.toString())).opt("data");
        if (!(data instanceof String)) {
            throw new ApiException(0,
                    "\u521b\u5efa\u7ed3\u679c\u672a\u786e\u8ba4\uff0c\u8bf7\u5148\u68c0\u67e5\u8ba2\u5355\u5217\u8868\uff0c\u4e0d\u8981\u91cd\u590d\u5145\u503c");
        }
        String tradeNo = (String) data;
        requireTradeNo(tradeNo);
        return tradeNo;
    }

    /**
     * After the server confirms the save, the invite info is fetched again so the caller receives
     * the updated codes.
     */
    public JSONObject createInviteCode() throws JSONException, ApiException {
        JSONObject response = new JSONObject(authorizedGet("/user/invite/save"));
        if (!Boolean.TRUE.equals(response.opt("data"))) {
            throw new ApiException(0,
                    "\u9080\u8bf7\u7801\u521b\u5efa\u7ed3\u679c\u672a\u786e\u8ba4\uff0c\u8bf7\u5237\u65b0\u540e\u91cd\u8bd5");
        }
        return inviteInfo();
    }

    /**
     * Needs secondary to be a Context, as the kind 19 constructor arranges before calling it. The
     * alias is the package name followed by a fixed suffix, so it differs per application.
     */
    public String keyAlias() {
        return ((Context) secondary).getPackageName() + ".FlutterSecureStoragePluginKey";
    }

    /**
     * Checks the same way as checkCoupon, but period may also be null here. The coupon is
     * optional: a blank one is left out, and a non-blank one is trimmed and may be at most 128
     * chars.
     */
    public String createOrder(long planId, String period, String couponCode, boolean confirmed)
            throws JSONException, ApiException {
        if (!confirmed) {
            throw new ApiException(422, "\u8bf7\u5148\u786e\u8ba4\u521b\u5efa\u8ba2\u5355");
        }
        if (planId <= 0L || planId > Integer.MAX_VALUE) {
            throw new ApiException(422, "\u5957\u9910\u65e0\u6548");
        }
        if (period == null
                || !period.matches("(?:week_price|month_price|quarter_price|half_year_price|year_price|two_year_price|three_year_price|onetime_price|reset_price)")) {
            throw new ApiException(422, "\u4ed8\u6b3e\u5468\u671f\u65e0\u6548");
        }
        JSONObject request = new JSONObject().put("plan_id", planId).put("period", period);
        if (couponCode != null && !couponCode.trim().isEmpty()) {
            if (couponCode.trim().length() > 128) {
                throw new ApiException(422, "\u4f18\u60e0\u7801\u65e0\u6548");
            }
            request.put("coupon_code", couponCode.trim());
        }
        // A non-string data means the order may or may not have been created. The error message
        // steers the user toward the order list instead of a second submission.
        Object data = new JSONObject(authorizedPost("/user/order/save", request.toString())).opt("data");
        if (!(data instanceof String)) {
            throw new ApiException(0,
                    "\u521b\u5efa\u7ed3\u679c\u672a\u786e\u8ba4\uff0c\u8bf7\u5148\u68c0\u67e5\u8ba2\u5355\u5217\u8868\uff0c\u4e0d\u8981\u91cd\u590d\u4e0b\u5355");
        }
        String tradeNo = (String) data;
        requireTradeNo(tradeNo);
        return tradeNo;
    }

    /**
     * Finds the plan id in three places, in order: the subscription's plan_id, the nested plan's
     * id, then plan_id from /user/info. The plan is fetched separately only if the embedded one
     * does not match.
     */
    public JSONObject currentPlan() throws UnsupportedEncodingException, JSONException, ApiException {
        ApiClient client = (ApiClient) this.secondary;
        String token = ((SessionStore) client.first).getAuthData();
        if (token == null) {
            throw new ApiException(401, "\u8bf7\u5148\u767b\u5f55");
        }
        JSONObject subscription = parseDataObject(client.sendRequest("GET", "/user/getSubscribe", null, token));
        JSONObject plan = subscription.optJSONObject("plan");
        String planId = subscription.optString("plan_id", "").trim();
        if (planId.isEmpty() && plan != null) {
            planId = plan.optString("id", "").trim();
        }
        if (planId.isEmpty()) {
            planId = parseDataObject(client.sendRequest("GET", "/user/info", null, token)).optString("plan_id", "").trim();
        }
        // plan stays JSON null when the id is empty, "0" or the string "null". expiredAt is copied
        // whenever the subscription has the key.
        JSONObject result = new JSONObject().put("plan", JSONObject.NULL);
        if (subscription.has("expired_at")) {
            result.put("expiredAt", subscription.opt("expired_at"));
        }
        if (!planId.isEmpty() && !"0".equals(planId) && !"null".equals(planId)) {
            // The id must be 1 to 10 digits without a leading zero and must fit in an int. For
            // example, 2147483648 matches the pattern but fails the range check.
            if (!planId.matches("[1-9][0-9]{0,9}") || Long.parseLong(planId) > Integer.MAX_VALUE) {
                throw new ApiException(422, "\u5f53\u524d\u5957\u9910\u7f16\u53f7\u65e0\u6548");
            }
            // The embedded plan is reused only if its id equals the resolved id when both are
            // compared as strings.
            if (plan == null || !planId.equals(plan.optString("id", ""))) {
                plan = parseDataObject(client.sendRequest("GET",
                        "/user/plan/fetch?id=" + URLEncoder.encode(planId, "UTF-8"), null, token));
            }
            if (!planId.equals(plan.optString("id", ""))) {
                throw new ApiException(0,
                        "\u5f53\u524d\u5957\u9910\u4fe1\u606f\u4e0d\u4e00\u81f4\uff0c\u8bf7\u91cd\u65b0\u52a0\u8f7d");
            }
            // Only the 14 listed plan fields are copied; any others are left out.
            JSONObject planFields = new JSONObject();
            String[] keys = {"id", "name", "transfer_enable", "renew", "show", "week_price", "month_price",
                    "quarter_price", "half_year_price", "year_price", "two_year_price", "three_year_price",
                    "onetime_price", "reset_price"};
            for (int index = 0; index < 14; index++) {
                String key = keys[index];
                if (plan.has(key)) {
                    planFields.put(key, plan.opt(key));
                }
            }
            result.put("plan", planFields);
        }
        // The token is compared again at the end. If the session changed during the requests, the
        // data belongs to a different login and is rejected.
        if (!token.equals(((SessionStore) client.first).getAuthData())) {
            throw new ApiException(0, "\u767b\u5f55\u72b6\u6001\u5df2\u53d8\u5316\uff0c\u8bf7\u91cd\u65b0\u8bfb\u53d6");
        }
        return result;
    }

    /**
     * Checks an email-auth payload against a per-action whitelist and per-field rules, then posts
     * it to the email auth endpoint. Login and register finish by replacing the stored session.
     * Every check runs before the request, so any failure sends nothing.
     */
    public JSONObject emailAuth(String action, JSONObject payload) {
        try {
            Context context = (Context) this.primary;
            ApiClient client = (ApiClient) this.secondary;
            // Eight action names are accepted; any other name gives status 422 before anything
            // else is checked.
            if (!Arrays.asList(new String[]{"prepare", "identify", "send", "verify", "challenge", "login", "register",
                    "recover"}).contains(action)) {
                throw new ApiException(422, "\u8ba4\u8bc1\u64cd\u4f5c\u65e0\u6548");
            }
            boolean loggedIn = client.isLoggedIn();
            SessionStore session = (SessionStore) client.first;
            // Every email-auth action requires that no one is logged in, and status 409 is
            // returned otherwise.
            if (loggedIn) {
                throw new ApiException(409, "\u8bf7\u5148\u9000\u51fa\u5f53\u524d\u8d26\u6237");
            }
            // If contract_version is present it must equal the v2 routing string exactly. identify
            // is allowed only when it is present.
            boolean versioned = payload.has("contract_version");
            if (versioned && !"auth-email-routing/v2".equals(payload.opt("contract_version"))) {
                throwInvalidAuthInput();
                // Never reached, because throwInvalidAuthInput always throws. It makes the
                // compiler treat the branch as finished.
                throw null;
            }
            if ("identify".equals(action) && !versioned) {
                throwInvalidAuthInput();
                throw null;
            }
            // The allowed keys grow with the action. For example, verify allows email, purpose,
            // attempt_token and email_code, plus contract_version when versioned. Any key outside
            // the set rejects the whole payload.
            HashSet allowedKeys = new HashSet<>(Arrays.asList(new String[]{"email", "purpose", "attempt_token"}));
            if (versioned) {
                allowedKeys.add("contract_version");
            }
            if ("prepare".equals(action) || "challenge".equals(action)) {
                allowedKeys.addAll(Arrays.asList(new String[]{"step", "flow_token"}));
                if (versioned) {
                    allowedKeys.add("routing_token");
                }
            }
            if ("send".equals(action)) {
                allowedKeys.addAll(Arrays.asList(new String[]{"resend", "cf_intent", "turnstile_token"}));
                if (versioned) {
                    allowedKeys.add("routing_token");
                }
            }
            if ("identify".equals(action)) {
                allowedKeys.addAll(Arrays.asList(new String[]{"cf_intent", "turnstile_token"}));
            }
            if ("verify".equals(action)) {
                allowedKeys.add("email_code");
            }
            if (Arrays.asList(new String[]{"login", "register", "recover"}).contains(action)) {
                allowedKeys.addAll(Arrays.asList(new String[]{"flow_token", "password", "cf_intent",
                        "turnstile_token"}));
                if ("register".equals(action)) {
                    allowedKeys.add("invite_code");
                }
            }
            Iterator<String> keys = payload.keys();
            while (keys.hasNext()) {
                if (!allowedKeys.contains(keys.next())) {
                    throwInvalidAuthInput();
                    throw null;
                }
            }
            // email and purpose must both be JSON strings; a number or JSON null fails.
            if (!(payload.opt("email") instanceof String) || !(payload.opt("purpose") instanceof String)) {
                throwInvalidAuthInput();
                throw null;
            }
            requireEmail(payload.optString("email"));
            // Counts UTF-8 bytes of the untrimmed email, so a short address with multi-byte
            // characters can still exceed 64.
            if (payload.getString("email").getBytes(StandardCharsets.UTF_8).length > 64) {
                throwInvalidAuthInput();
                throw null;
            }
            String purpose = payload.getString("purpose");
            // purpose must be auth or recover. recover requires purpose recover, and identify,
            // login and register require auth. prepare, send, verify and challenge accept either.
            if (!Arrays.asList(new String[]{"auth", "recover"}).contains(purpose)
                    || "recover".equals(action) && !"recover".equals(purpose) || Arrays.asList(new String[]{"identify",
                    "login", "register"}).contains(action) && !"auth".equals(purpose)) {
                throwInvalidAuthInput();
                throw null;
            }
            // Any of these tokens that is present must be exactly 64 lowercase hex characters.
            // Whether a token is required at all is checked per action further down.
            String[] tokenKeys = {"attempt_token", "flow_token", "routing_token", "cf_intent"};
            for (int index = 0; index < 4; index++) {
                String tokenKey = tokenKeys[index];
                if (payload.has(tokenKey)
                        && (!(payload.opt(tokenKey) instanceof String)
                        || !payload.getString(tokenKey).matches("[a-f0-9]{64}"))) {
                    throwInvalidAuthInput();
                    throw null;
                }
            }
            // Every action except prepare must carry attempt_token.
            if (!"prepare".equals(action) && !payload.has("attempt_token")) {
                throwInvalidAuthInput();
                throw null;
            }
            // step must be send, login, register or recover, or identify when versioned with
            // purpose auth. Any step other than send and identify also needs flow_token.
            if ("prepare".equals(action) || "challenge".equals(action)) {
                String step = payload.optString("step");
                if (!Arrays.asList(new String[]{"send", "login", "register", "recover"}).contains(step)
                        && (!versioned || !"auth".equals(purpose) || !"identify".equals(step))) {
                    throwInvalidAuthInput();
                    throw null;
                }
                if (!Arrays.asList(new String[]{"send", "identify"}).contains(step) && !payload.has("flow_token")) {
                    throwInvalidAuthInput();
                    throw null;
                }
            }
            // send requires resend as a JSON boolean. In a v2 auth send, a first send with resend
            // false also needs routing_token.
            if ("send".equals(action) && !(payload.opt("resend") instanceof Boolean)) {
                throwInvalidAuthInput();
                throw null;
            }
            if (versioned && "send".equals(action) && "auth".equals(purpose)
                    && Boolean.FALSE.equals(payload.opt("resend")) && !payload.has("routing_token")) {
                throwInvalidAuthInput();
                throw null;
            }
            if ("verify".equals(action) && (!(payload.opt("email_code") instanceof String)
                    || !payload.getString("email_code").matches("[0-9]{6}"))) {
                throwInvalidAuthInput();
                throw null;
            }
            // The password must be 8 to 64 code points and at most 64 UTF-8 bytes. For example, 30
            // three-byte characters pass the code-point check but fail the byte limit at 90.
            if (Arrays.asList(new String[]{"login", "register", "recover"}).contains(action)) {
                if (!payload.has("flow_token") || !(payload.opt("password") instanceof String)) {
                    throwInvalidAuthInput();
                    throw null;
                }
                String password = payload.getString("password");
                int codePointCount = password.codePointCount(0, password.length());
                if (codePointCount < 8 || codePointCount > 64
                        || password.getBytes(StandardCharsets.UTF_8).length > 64) {
                    throwInvalidAuthInput();
                    throw null;
                }
            }
            // cf_intent and turnstile_token must be sent together or both left out.
            if (payload.has("cf_intent") != payload.has("turnstile_token")) {
                throwInvalidAuthInput();
                throw null;
            }
            if (payload.has("turnstile_token") && (!(payload.opt("turnstile_token") instanceof String)
                    || payload.getString("turnstile_token").isEmpty()
                    || payload.getString("turnstile_token").length() > 4096)) {
                throwInvalidAuthInput();
                throw null;
            }
            if (payload.has("invite_code") && (!(payload.opt("invite_code") instanceof String)
                    || payload.getString("invite_code").length() > 128)) {
                throwInvalidAuthInput();
                throw null;
            }
            // The validated payload is forwarded as is. With contract_version the path gains a v2/
            // segment before the action name.
            String body = client.sendRequest("POST",
                    new StringBuilder("/passport/auth/email/").append(payload.has("contract_version") ? "v2/" : "")
                    .append(action).toString(), payload.toString(), null);
            // recover returns no data object; success requires data to be exactly Boolean true.
            if ("recover".equals(action)) {
                if (!Boolean.TRUE.equals(new JSONObject(body).opt("data"))) {
                    throw new ApiException(0, "\u5bc6\u7801\u66f4\u65b0\u7ed3\u679c\u672a\u786e\u8ba4",
                            "AUTH_RESPONSE_INVALID");
                }
                return new JSONObject().put("success", true);
            }
            JSONObject data = parseDataObject(body);
            // For actions other than login and register, data is returned only if it carries no
            // credential-like field.
            if (!"login".equals(action) && !"register".equals(action)) {
                if (data.has("auth_data") || data.has("token") || data.has("password") || data.has("user")) {
                    throw new ApiException(0, "\u8ba4\u8bc1\u54cd\u5e94\u683c\u5f0f\u65e0\u6548");
                }
                return data;
            }
            if (!(data.opt("auth_data") instanceof String)) {
                throw new ApiException(0, "\u767b\u5f55\u7ed3\u679c\u672a\u786e\u8ba4\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55",
                        "AUTH_RESPONSE_INVALID");
            }
            String authData = data.optString("auth_data", "");
            if (authData.isEmpty()) {
                throw new ApiException(0, "\u767b\u5f55\u7ed3\u679c\u672a\u786e\u8ba4\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55");
            }
            // The logged-in state is checked again because another login may have finished during
            // the request. After that, TunService is stopped and the session is cleared before the
            // new auth data is saved.
            if (client.isLoggedIn()) {
                throw new ApiException(0, "\u767b\u5f55\u72b6\u6001\u5df2\u53d8\u5316\uff0c\u8bf7\u8fd4\u56de\u9996\u9875");
            }
            context.stopService(new Intent(context, TunService.class));
            session.clearAll();
            session.saveAuthData(authData);
            // Reading the value back confirms that the store kept it; a mismatch is reported
            // instead of returning success.
            if (!authData.equals(session.getAuthData())) {
                throw new ApiException(0,
                        "\u65e0\u6cd5\u5b89\u5168\u4fdd\u5b58\u767b\u5f55\u6001\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55");
            }
            return new JSONObject().put("success", true);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Loads the cache from the choices preference on first use. A value that is not valid JSON
     * becomes an empty object in memory, while the stored string stays until the next save.
     * cachedChoice and saveChoice call this while holding the instance lock.
     */
    public JSONObject choices() {
        if (this.secondary == null) {
            try {
                this.secondary = new JSONObject(((SharedPreferences) primary).getString("choices", "{}"));
            } catch (Exception e) {
                this.secondary = new JSONObject();
            }
        }
        return (JSONObject) this.secondary;
    }

    /**
     * Raises 401 before any request when no token is stored. Otherwise it passes the token to
     * sendRequest for an authenticated GET.
     */
    public String authorizedGet(String path) throws ApiException {
        ApiClient client = (ApiClient) this.secondary;
        String token = ((SessionStore) client.first).getAuthData();
        if (token == null) {
            throw new ApiException(401, "\u8bf7\u5148\u767b\u5f55");
        }
        return client.sendRequest("GET", path, null, token);
    }

    /**
     * unwrapKey passes this value to cipher.init, so it supplies no parameters.
     */
    public AlgorithmParameterSpec algorithmParameterSpec() {
        return null;
    }

    /**
     * Same token check as authorizedGet, but sends a POST with the given body.
     */
    public String authorizedPost(String path, String body) throws ApiException {
        ApiClient client = (ApiClient) this.secondary;
        String token = ((SessionStore) client.first).getAuthData();
        if (token == null) {
            throw new ApiException(401, "\u8bf7\u5148\u767b\u5f55");
        }
        return client.sendRequest("POST", path, body, token);
    }

    /**
     * Asks for a named provider, so getInstance raises NoSuchProviderException where that provider
     * is not installed.
     */
    public Cipher rsaCipher() throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {
        return Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidKeyStoreBCWorkaround");
    }

    /**
     * page must be 1 to 100000 and pageSize 10 to 100. A missing total defaults to -1 and
     * therefore always fails the total check, even for an empty page.
     */
    public JSONObject commissionDetails(int page, int pageSize) throws JSONException, ApiException {
        if (page < 1 || page > 100000 || pageSize < 10 || pageSize > 100) {
            throw new ApiException(422, "\u8fd4\u4f63\u660e\u7ec6\u5206\u9875\u53c2\u6570\u65e0\u6548");
        }
        JSONObject response = new JSONObject(
                authorizedGet("/user/invite/details?current=" + page + "&page_size=" + pageSize));
        JSONArray array = response.optJSONArray("data");
        if (array == null) {
            throw new ApiException(0, "\u8fd4\u4f63\u660e\u7ec6\u683c\u5f0f\u4e0d\u7b26\u5408\u63a5\u53e3\u7ea6\u5b9a");
        }
        int total = response.optInt("total", -1);
        if (total < array.length()) {
            throw new ApiException(0, "\u8fd4\u4f63\u660e\u7ec6\u603b\u6570\u65e0\u6548");
        }
        // Echoes the request's paging values next to the server's data and total.
        return new JSONObject().put("data", array).put("total", total).put("current", page).put("pageSize", pageSize);
    }

    /**
     * stat must be an array of at least five entries. A missing codes key is filled with an empty
     * array so callers can iterate without a null check.
     */
    public JSONObject inviteInfo() throws JSONException, ApiException {
        JSONObject data = new JSONObject(authorizedGet("/user/invite/fetch")).optJSONObject("data");
        if (data == null || !data.has("stat")) {
            throw new ApiException(0, "\u8fd4\u4f63\u4fe1\u606f\u683c\u5f0f\u4e0d\u7b26\u5408\u63a5\u53e3\u7ea6\u5b9a");
        }
        JSONArray stat = data.optJSONArray("stat");
        if (stat == null || stat.length() < 5) {
            throw new ApiException(0, "\u8fd4\u4f63\u7edf\u8ba1\u683c\u5f0f\u4e0d\u7b26\u5408\u63a5\u53e3\u7ea6\u5b9a");
        }
        if (!data.has("codes")) {
            data.put("codes", new JSONArray());
        }
        return data;
    }

    /**
     * The key serves encryption and decryption. The certificate subject is CN= plus the alias, with
     * serial 1 and validity from start to end.
     */
    public KeyGenParameterSpec keyGenSpec(Calendar start, Calendar end) {
        String alias;
        // primary must already hold the alias string, which the kind 19 constructor stores before
        // calling this.
        return new KeyGenParameterSpec.Builder(alias = (String) this.primary,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setCertificateSubject(new X500Principal(TextUtil.concat("CN=", alias))).setDigests("SHA-256")
                .setBlockModes("ECB").setEncryptionPaddings("PKCS1Padding")
                .setCertificateSerialNumber(BigInteger.valueOf(1L)).setCertificateNotBefore(start.getTime())
                .setCertificateNotAfter(end.getTime()).build();
    }

    /**
     * Sets the flag on the controller reached through the first controller's channel handler.
     */
    @Override
    public void synchronizeToNativeViewHierarchy(boolean synchronize) {
        ((PlatformViewsController) ((PlatformViewsController) primary).channelHandler.controller)
                .synchronizeToNativeViewHierarchy = synchronize;
    }

    /**
     * Fetches one page of up to 100 notices. Entries that are not objects are skipped, and six
     * fields are kept from each of the others.
     */
    public JSONArray notices() throws JSONException, ApiException {
        JSONArray array = parseDataArray(authorizedGet("/user/notice/fetch?current=1&pageSize=100"));
        JSONArray result = new JSONArray();
        for (int index = 0; index < array.length(); index++) {
            JSONObject notice = array.optJSONObject(index);
            if (notice != null) {
                JSONObject fields = new JSONObject();
                String[] keys = {"id", "title", "content", "created_at", "tags", "show"};
                for (int keyIndex = 0; keyIndex < 6; keyIndex++) {
                    String key = keys[keyIndex];
                    if (notice.has(key)) {
                        fields.put(key, notice.opt(key));
                    }
                }
                result.put(fields);
            }
        }
        return result;
    }

    /**
     * Gives the same bridge to both controllers, so accessibility events from either kind of
     * platform view reach it.
     */
    @Override
    public void attachAccessibilityBridge(AccessibilityBridge bridge) {
        ((PlatformViewsController) primary).accessibilityEventsDelegate.accessibilityBridge = bridge;
        ((PlatformViewsController2) secondary).accessibilityEventsDelegate.accessibilityBridge = bridge;
    }

    /**
     * A view id owned by the second controller is ignored; only the first controller's views are
     * offset.
     */
    @Override
    public void offset(int viewId, double top, double left) {
        if (((PlatformViewsController2) secondary).getPlatformViewById(viewId) != null) {
            return;
        }
        ((PlatformViewsController) this.primary).channelHandler.offset(viewId, top, left);
    }

    /**
     * URL-encodes the trade number into the query and returns the data object without filtering.
     */
    public JSONObject orderDetail(String tradeNo) throws UnsupportedEncodingException, JSONException, ApiException {
        requireTradeNo(tradeNo);
        return parseDataObject(authorizedGet("/user/order/detail?trade_no=" + URLEncoder.encode(tradeNo, "UTF-8")));
    }

    /**
     * Sends the call to whichever controller owns the view id, checking the second controller
     * first. onTouch, clearFocus and dispose use the same lookup-then-delegate order.
     */
    @Override
    public void setDirection(int viewId, int direction) {
        PlatformViewsController2 controller = (PlatformViewsController2) this.secondary;
        if (controller.getPlatformViewById(viewId) != null) {
            controller.channelHandler.setDirection(viewId, direction);
            return;
        }
        ((PlatformViewsController) primary).channelHandler.setDirection(viewId, direction);
    }

    /**
     * Accepts only a Number whose toString is a single digit 0 to 4. A value that parses as 2.0,
     * or the string "2", is rejected as unknown.
     */
    public int orderStatus(String tradeNo) throws UnsupportedEncodingException, JSONException, ApiException {
        requireTradeNo(tradeNo);
        Object data = new JSONObject(authorizedGet("/user/order/check?trade_no=" + URLEncoder.encode(tradeNo, "UTF-8")))
                .opt("data");
        if (!(data instanceof Number) || !data.toString().matches("[0-4]")) {
            throw new ApiException(0, "\u8ba2\u5355\u72b6\u6001\u672a\u77e5");
        }
        int status = ((Number) data).intValue();
        if (status < 0 || status > 4) {
            throw new ApiException(0, "\u8ba2\u5355\u72b6\u6001\u672a\u77e5");
        }
        return status;
    }

    /**
     * Views owned by the second controller always report false; for the rest, the first controller
     * decides.
     */
    @Override
    public boolean usesVirtualDisplay(int viewId) {
        PlatformViewsController2 controller = (PlatformViewsController2) this.secondary;
        if (controller.getPlatformViewById(viewId) != null) {
            return false;
        }
        return ((PlatformViewsController) primary).usesVirtualDisplay(viewId);
    }

    @Override
    public void createForPlatformViewLayer(ViewRequest request) {
        ((PlatformViewsController) primary).channelHandler.createForPlatformViewLayer(request);
        throw null;
    }

    /** Returns the stored event for the given id, dropping older ones that were never claimed. */
    public MotionEvent takeMotionEvent(MotionEventRef ref) {
        // ids is a PriorityQueue of Long, so peek always yields the smallest pending id.
        long id = ref.id;
        LongSparseArray events = (LongSparseArray) this.primary;
        PriorityQueue ids = (PriorityQueue) this.secondary;
        // Discards every pending event older than the requested id. For example, with ids 3, 5 and
        // 8 and a request for 5, event 3 is removed, 5 is taken and 8 stays.
        while (!ids.isEmpty() && (Long) ids.peek() < id) {
            events.remove((Long) ids.poll());
        }
        if (!ids.isEmpty() && ((Long) ids.peek()).longValue() == id) {
            ids.poll();
        }
        // Returns null if nothing was stored under the id, either because it was never added or
        // because it was already taken.
        MotionEvent event = (MotionEvent) events.get(id);
        events.remove(id);
        return event;
    }

    /**
     * Sends the touch to the second controller if it owns the view, and otherwise to the first.
     */
    @Override
    public void onTouch(ViewMotion touch) {
        PlatformViewsController2 controller = (PlatformViewsController2) this.secondary;
        if (controller.getPlatformViewById(touch.viewId) != null) {
            controller.channelHandler.onTouch(touch);
            return;
        }
        ((PlatformViewsController) primary).channelHandler.onTouch(touch);
    }

    /** Returns the cached latency choice for the key if it is at most a day old and its node is still listed. */
    public synchronized JSONObject cachedChoice(String key, JSONArray nodes) {
        JSONObject cached = choices().optJSONObject(key);
        if (cached == null) {
            return null;
        }
        long savedAt = cached.optLong("at");
        // at must be positive and no more than 86,400,000 ms old; an entry saved 86,400,001 ms ago
        // is ignored.
        if (savedAt > 0L && System.currentTimeMillis() - savedAt <= 86400000L) {
            try {
                // Works on a copy, so removing at and adding fields leaves the cached entry
                // unchanged.
                JSONObject choice = new JSONObject(cached.toString());
                choice.remove("at");
                // A missing displayNodeId becomes -1, and a node without an id reads as 0, so the
                // two never match each other by accident.
                long nodeId = choice.optLong("displayNodeId", -1L);
                JSONObject node = null;
                for (int index = 0; index < nodes.length() && node == null; index++) {
                    if (nodes.getJSONObject(index).optLong("id") == nodeId) {
                        node = nodes.getJSONObject(index);
                    }
                }
                if (node != null) {
                    // Adds the node's current latency_factor_v2 to the returned choice when the
                    // node has one.
                    if (node.has("latency_factor_v2")) {
                        choice.put("latencyFactor", node.get("latency_factor_v2"));
                    }
                    // Marks the result as cached and reports the original save time in cachedAtMs.
                    return choice.put("latencyState", "cached").put("cachedAtMs", savedAt);
                }
                // The cached node is no longer in the list, so the entry is not used.
                return null;
            } catch (Exception e) {
                // An entry in nodes that is not an object makes getJSONObject throw, and that also
                // yields null.
                return null;
            }
        }
        return null;
    }

    /**
     * The second controller takes precedence. Otherwise the result comes from the first
     * controller, which may itself return null.
     */
    @Override
    public View getPlatformViewById(int viewId) {
        PlatformViewsController2 controller = (PlatformViewsController2) this.secondary;
        if (controller.getPlatformViewById(viewId) != null) {
            return controller.getPlatformViewById(viewId);
        }
        return ((PlatformViewsController) primary).getPlatformViewById(viewId);
    }

    /**
     * Checks the input locally and loads the guest config to learn which fields are required. It
     * then posts the registration and replaces the session with the returned auth data. Only the
     * 8-code-point password minimum applies here.
     */
    public void register(String email, String password, String emailCode, String inviteCode, boolean agreed,
            String turnstileToken) throws JSONException, ApiException {
        Context context = (Context) this.primary;
        ApiClient client = (ApiClient) this.secondary;
        requireEmail(email);
        requirePassword(password, false);
        if (!agreed) {
            throw new ApiException(422, "\u8bf7\u5148\u9605\u8bfb\u5e76\u540c\u610f\u670d\u52a1\u6761\u6b3e");
        }
        boolean loggedIn = client.isLoggedIn();
        SessionStore session = (SessionStore) client.first;
        if (loggedIn) {
            throw new ApiException(409, "\u8bf7\u5148\u9000\u51fa\u5f53\u524d\u8d26\u6237\u518d\u6ce8\u518c");
        }
        JSONObject config = guestConfig();
        // When is_recaptcha is 1, registration is refused with 422 before any request, because
        // this flow sends no such token.
        if (config.optInt("is_recaptcha", 0) == 1) {
            throw new ApiException(422,
                    "\u9762\u677f\u542f\u7528\u4e86\u4e0d\u652f\u6301\u7684\u4eba\u673a\u9a8c\u8bc1\uff0c\u8bf7\u5728\u5b98\u65b9\u7f51\u9875\u5b8c\u6210\u64cd\u4f5c");
        }
        String code;
        if (emailCode == null) {
            code = "";
        } else {
            code = emailCode.trim();
        }
        String invite;
        if (inviteCode == null) {
            invite = "";
        } else {
            invite = inviteCode.trim();
        }
        // email_verify is read first, and is_email_verify only when it is missing; guestConfig
        // fills in both keys. When the flag is 1, the code must be exactly six digits.
        if (config.optInt("email_verify", config.optInt("is_email_verify", 0)) == 1 && !code.matches("[0-9]{6}")) {
            throw new ApiException(422, "\u8bf7\u8f93\u5165\u516d\u4f4d\u90ae\u7bb1\u9a8c\u8bc1\u7801");
        }
        // getInt cannot fail here, because guestConfig already required is_invite_force to be 0 or
        // 1.
        if (config.getInt("is_invite_force") == 1 && invite.isEmpty()) {
            throw new ApiException(422, "\u9762\u677f\u8981\u6c42\u586b\u5199\u9080\u8bf7\u7801");
        }
        JSONObject request = new JSONObject().put("email", email.trim()).put("password", password);
        if (!code.isEmpty()) {
            request.put("email_code", code);
        }
        if (!invite.isEmpty()) {
            request.put("invite_code", invite);
        }
        // turnstile_token is required only when is_turnstile is 1, and it is sent trimmed.
        if (config.optInt("is_turnstile", 0) == 1) {
            if (turnstileToken == null || turnstileToken.trim().isEmpty()) {
                throw new ApiException(422, "\u8bf7\u5148\u5b8c\u6210\u5b89\u5168\u9a8c\u8bc1");
            }
            request.put("turnstile_token", turnstileToken.trim());
        }
        String authData = parseDataObject(client.sendRequest("POST", "/passport/auth/register", request.toString(), null))
                .optString("auth_data", "");
        // An empty auth_data means registration may have succeeded without a session. The message
        // tells the user to log in rather than register again.
        if (authData.isEmpty()) {
            throw new ApiException(0,
                    "\u6ce8\u518c\u54cd\u5e94\u7f3a\u5c11\u767b\u5f55\u6001\uff0c\u8bf7\u5c1d\u8bd5\u767b\u5f55\uff0c\u4e0d\u8981\u91cd\u590d\u6ce8\u518c");
        }
        // Same order as in emailAuth: check again, stop TunService, clear the session, save the
        // new auth data, and read it back.
        if (client.isLoggedIn()) {
            throw new ApiException(0, "\u767b\u5f55\u72b6\u6001\u5df2\u53d8\u5316\uff0c\u8bf7\u8fd4\u56de\u9996\u9875");
        }
        context.stopService(new Intent(context, TunService.class));
        session.clearAll();
        session.saveAuthData(authData);
        if (!authData.equals(session.getAuthData())) {
            throw new ApiException(0,
                    "\u65e0\u6cd5\u5b89\u5168\u4fdd\u5b58\u767b\u5f55\u6001\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55");
        }
    }

    /**
     * Same lookup-then-delegate order as setDirection.
     */
    @Override
    public void clearFocus(int viewId) {
        PlatformViewsController2 controller = (PlatformViewsController2) this.secondary;
        if (controller.getPlatformViewById(viewId) != null) {
            controller.channelHandler.clearFocus(viewId);
            return;
        }
        ((PlatformViewsController) primary).channelHandler.clearFocus(viewId);
    }

    /**
     * The key pairs the constructor's keyClass with PrimitiveType.class. Registering again needs
     * equality checked in both directions: an equal entry does nothing, and a different one raises
     * GeneralSecurityException.
     */
    public void registerPrimitiveConstructor(ConstructorEntry constructor) throws GeneralSecurityException {
        HashMap constructors = (HashMap) this.primary;
        ConstructorKey key = new ConstructorKey(constructor.keyClass, PrimitiveType.class);
        if (constructors.containsKey(key)) {
            ConstructorEntry existing = (ConstructorEntry) constructors.get(key);
            if (!existing.equals(constructor) || !constructor.equals(existing)) {
                throw new GeneralSecurityException("Attempt to register non-equal PrimitiveConstructor object for already existing object of type: "
                        + key);
            }
            return;
        }
        constructors.put(key, constructor);
    }

    /**
     * Detaches the bridge from both controllers, matching attachAccessibilityBridge.
     */
    @Override
    public void detachAccessibilityBridge() {
        ((PlatformViewsController) primary).detachAccessibilityBridge();
        ((PlatformViewsController2) secondary).detachAccessibilityBridge();
    }

    /**
     * Keyed by inputClass, with the same two-way equality rule as registerPrimitiveConstructor. A
     * null wrapper raises NullPointerException before the map is touched.
     */
    public void registerPrimitiveWrapper(WrapperEntry wrapper) throws GeneralSecurityException {
        HashMap wrappers = (HashMap) this.secondary;
        if (wrapper == null) {
            throw new NullPointerException("wrapper must be non-null");
        }
        Class inputClass = wrapper.inputClass();
        if (wrappers.containsKey(inputClass)) {
            WrapperEntry existing = (WrapperEntry) wrappers.get(inputClass);
            if (!existing.equals(wrapper) || !wrapper.equals(existing)) {
                throw new GeneralSecurityException("Attempt to register non-equal PrimitiveWrapper object or input class object for already existing object of type"
                        + inputClass);
            }
            return;
        }
        wrappers.put(inputClass, wrapper);
    }

    /**
     * A view type with no factory in the second controller's registry raises IllegalStateException
     * naming that type.
     */
    @Override
    public void createPlatformView(ViewRequest request) {
        ViewRegistry registry =
                ((PlatformViewsController2) ((PlatformViewsController2) secondary).channelHandler.controller).registry;
        String viewType = request.viewType;
        if (registry.factories.get(viewType) == null) {
            throw new IllegalStateException("Trying to create a platform view of unregistered type: " + viewType);
        }
        throw new ClassCastException();
    }

    /**
     * Fetched without a token and without caching, so each caller triggers a new request.
     */
    public JSONObject guestConfig() throws JSONException, ApiException {
        JSONObject config = parseDataObject(((ApiClient) secondary).sendRequest("GET", "/guest/comm/config", null, null));
        String key = (new String[]{"is_invite_force"})[0];
        // is_invite_force must exist and be 0 or 1. A non-numeric value makes getInt raise
        // JSONException instead of ApiException.
        if (!config.has(key) || config.getInt(key) != 0 && config.getInt(key) != 1) {
            throw new ApiException(0, "\u6ce8\u518c\u914d\u7f6e\u4e0d\u5b8c\u6574\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
        }
        if (!config.has("email_verify") && !config.has("is_email_verify")) {
            throw new ApiException(0, "\u6ce8\u518c\u914d\u7f6e\u4e0d\u5b8c\u6574\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
        }
        // Fills in defaults so callers can read is_turnstile, is_recaptcha and both email-verify
        // keys with optInt. For example, a config with only is_email_verify 1 also gains
        // email_verify 1.
        if (!config.has("is_turnstile")) {
            config.put("is_turnstile", 0);
        }
        if (!config.has("email_verify")) {
            config.put("email_verify", config.optInt("is_email_verify", 0));
        }
        if (!config.has("is_email_verify")) {
            config.put("is_email_verify", config.optInt("email_verify", 0));
        }
        if (!config.has("is_recaptcha")) {
            config.put("is_recaptcha", 0);
        }
        return config;
    }

    /**
     * Answers getKeyboardState with the pressed keys held by the first responder in the keyboard
     * channel's slot. Other method names get notImplemented.
     */
    @Override
    public void onMethodCall(PanelClient call, ChannelResult result) {
        Channel keyboardChannel = (Channel) ((Callback) this.secondary).target;
        // When no keyboard channel is attached, the last map kept in primary is returned; before
        // any successful call that is the empty map from the constructor.
        if (keyboardChannel == null) {
            result.success((Map) this.primary);
            return;
        }
        if (!((String) call.primary).equals("getKeyboardState")) {
            result.notImplemented();
            return;
        }
        try {
            // Collections.unmodifiableMap is a read-only view, so later changes to pressedKeys
            // still show through the kept map.
            this.primary = Collections.unmodifiableMap(
                    ((KeyboardState) ((KeyResponder[]) keyboardChannel.slot)[0]).pressedKeys);
        } catch (IllegalStateException e) {
            result.error("error", e.getMessage(), null);
            return;
        }
        result.success((Map) this.primary);
    }

    /** Stores a successful latency result, skipping it if the same delay was stored less than 30 seconds ago. */
    public synchronized void saveChoice(String key, JSONObject result) {
        // Stores only results whose latencyState is ok and whose delayMs is an Integer; a Long or
        // Double delay is ignored.
        if ("ok".equals(result.optString("latencyState")) && result.opt("delayMs") instanceof Integer) {
            long now = System.currentTimeMillis();
            JSONObject previous = choices().optJSONObject(key);
            try {
                // For example, the same delay of 120 stored 10 s ago is skipped, while a delay of
                // 125, or the same delay 31 s later, overwrites the entry.
                if (previous != null && previous.optInt("delayMs", -1) == result.getInt("delayMs")
                        && now - previous.optLong("at") < 30000L) {
                    return;
                }
                JSONObject entry = new JSONObject().put("delayMs", result.getInt("delayMs")).put("at", now);
                if (result.has("displayNodeId")) {
                    entry.put("displayNodeId", result.get("displayNodeId"));
                }
                if (result.has("recentDelaysMs")) {
                    entry.put("recentDelaysMs", result.get("recentDelaysMs"));
                }
                // Serialises the whole cache and writes it with apply, which returns before the
                // data reaches disk. Any exception in this block is swallowed.
                choices().put(key, entry);
                ((SharedPreferences) primary).edit().putString("choices", choices().toString()).apply();
            } catch (Exception e) {}
            return;
        }
    }

    @Override
    public void handleEvent(KeyEvent event, KeyEventCallback callback) {
        int action = event.getAction();
        // Only ACTION_DOWN and ACTION_UP are forwarded. Any other action is reported unhandled
        // immediately.
        if (action != KeyEvent.ACTION_DOWN && action != KeyEvent.ACTION_UP) {
            callback.setHandled(false);
            return;
        }
        // The combiner in secondary receives the unicode char of every down and up event, in
        // arrival order.
        Character character = ((CharacterCombiner) secondary).apply(event.getUnicodeChar());
        int type = action == KeyEvent.ACTION_DOWN ? 0 : 1;
        PlatformChannels keyEventChannel = (PlatformChannels) this.primary;
        // The callback is wrapped twice, first in a kind 7 dispatcher and then in a kind 0 one;
        // the outer wrapper handles the reply to channel.send.
        ChannelDispatcher reply = new ChannelDispatcher(7, callback);
        Channel channel = keyEventChannel.channel;
        HashMap map = new HashMap<>();
        map.put("type", type != 0 ? "keyup" : "keydown");
        map.put("keymap", "android");
        map.put("flags", event.getFlags());
        // plainCodePoint ignores modifiers, while codePoint applies the event's meta state; for
        // example, shift+a gives 97 and 65.
        map.put("plainCodePoint", event.getUnicodeChar(0));
        map.put("codePoint", event.getUnicodeChar());
        map.put("keyCode", event.getKeyCode());
        map.put("scanCode", event.getScanCode());
        map.put("metaState", event.getMetaState());
        map.put("character", character.toString());
        map.put("source", event.getSource());
        map.put("deviceId", event.getDeviceId());
        map.put("repeatCount", event.getRepeatCount());
        channel.send(map, new ChannelDispatcher(0, reply));
    }

    @Override
    public void dispose(int viewId) {
        PlatformViewsController2 controller = (PlatformViewsController2) this.secondary;
        if (controller.getPlatformViewById(viewId) != null) {
            controller.channelHandler.dispose(viewId);
            return;
        }
        ((PlatformViewsController) primary).channelHandler.dispose(viewId);
    }

    /**
     * Kind 7 removes the confirmed config generation from the queue in the settings channel's
     * slot. Other kinds encode the message with the codec of the channel held by the PanelClient
     * in secondary and send the bytes to the BinaryReply in primary. onMessage builds exactly that
     * wrapper.
     */
    @Override
    public void reply(Object message) {
        switch (kind) {
            case 7:
                {
                    Channel settingsChannel = (Channel) this.secondary;
                    ConcurrentLinkedQueue queue = (ConcurrentLinkedQueue) settingsChannel.slot;
                    ConfigGeneration generation = (ConfigGeneration) this.primary;
                    queue.remove(generation);
                    if (!((ConcurrentLinkedQueue) settingsChannel.slot).isEmpty()) {
                        Log.e("SettingsChannel", "The queue becomes empty after removing config generation "
                                + generation.number);
                    }
                    return;
                }
            default:
                ((BinaryReply) this.primary).reply(
                        ((MessageCodec) ((Channel) ((PanelClient) this.secondary).secondary).codec).encode(message));
                return;
        }
    }

    @Override
    public long createForTextureLayer(ViewRequest request) {
        ((PlatformViewsController) primary).channelHandler.createForTextureLayer(request);
        throw null;
    }

    /**
     * The trimmed email may be at most 64 code points, the password must be 8 to 64, and the code
     * must be six digits after trimming. The caller must be logged out. Success requires data to
     * be exactly true, and the session is not touched afterwards.
     */
    public void resetPassword(String email, String password, String emailCode) throws JSONException, ApiException {
        ApiClient client = (ApiClient) this.secondary;
        requireEmail(email);
        if (email.trim().codePointCount(0, email.trim().length()) > 64) {
            throw new ApiException(422, "\u627e\u56de\u5bc6\u7801\u90ae\u7bb1\u6700\u591a 64 \u4e2a\u5b57\u7b26");
        }
        requirePassword(password, true);
        if (client.isLoggedIn()) {
            throw new ApiException(409, "\u8bf7\u5148\u9000\u51fa\u5f53\u524d\u8d26\u6237\u518d\u627e\u56de\u5bc6\u7801");
        }
        if (emailCode == null || !emailCode.trim().matches("[0-9]{6}")) {
            throw new ApiException(422, "\u8bf7\u8f93\u5165\u516d\u4f4d\u90ae\u7bb1\u9a8c\u8bc1\u7801");
        }
        String body = client.sendRequest("POST", "/passport/auth/forget",
                new JSONObject().put("email", email.trim()).put("password", password)
                .put("email_code", emailCode.trim()).toString(),
                null);
        if (!Boolean.TRUE.equals(new JSONObject(body).opt("data"))) {
            throw new ApiException(0,
                    "\u91cd\u7f6e\u7ed3\u679c\u672a\u786e\u8ba4\uff0c\u8bf7\u5c1d\u8bd5\u767b\u5f55\u6216\u7a0d\u540e\u627e\u56de\uff0c\u4e0d\u8981\u8fde\u7eed\u91cd\u8bd5");
        }
    }

    /**
     * Reports false when the second controller has no FlutterJNI; otherwise the engine decides.
     */
    @Override
    public boolean isSurfaceControlEnabled() {
        FlutterJNI flutterJni = ((PlatformViewsController2) secondary).flutterJNI;
        if (flutterJni == null) {
            return false;
        }
        return flutterJni.IsSurfaceControlEnabled();
    }

    /**
     * forget is sent as isforget, with 0 for registration codes and 1 for reset codes, as
     * sendRegisterCode and sendResetCode pass it. A panel with is_recaptcha set is refused before
     * sending.
     */
    public void sendEmailVerify(int forget, String email) throws JSONException, ApiException {
        requireEmail(email);
        if (guestConfig().optInt("is_recaptcha", 0) == 1) {
            throw new ApiException(422,
                    "\u9762\u677f\u542f\u7528\u4e86\u4e0d\u652f\u6301\u7684\u4eba\u673a\u9a8c\u8bc1\uff0c\u8bf7\u5728\u5b98\u65b9\u7f51\u9875\u5b8c\u6210\u64cd\u4f5c");
        }
        String body = ((ApiClient) secondary)
                .sendRequest("POST", "/passport/comm/sendEmailVerify",
                new JSONObject().put("email", email.trim()).put("isforget", forget).toString(), null);
        if (!Boolean.TRUE.equals(new JSONObject(body).opt("data"))) {
            throw new ApiException(0,
                    "\u53d1\u9001\u7ed3\u679c\u672a\u786e\u8ba4\uff0c\u8bf7\u7a0d\u540e\u68c0\u67e5\u90ae\u7bb1\uff0c\u4e0d\u8981\u8fde\u7eed\u91cd\u8bd5");
        }
    }

    /**
     * Kind 12 decodes a plain message, passes it to the MessageHandler in primary with a kind 11
     * reply wrapper, and answers null if the handler throws a RuntimeException. Other kinds decode
     * a method call and answer a handler failure with an encoded error that includes the stack
     * trace.
     */
    @Override
    public void onMessage(ByteBuffer message, BinaryReply reply) throws IOException {
        switch (kind) {
            case 12:
                {
                    Channel channel = (Channel) this.secondary;
                    try {
                        ((MessageHandler) primary).onMessage(((MessageCodec) channel.codec).decode(message),
                                new PanelClient(11, this, reply));
                    } catch (RuntimeException e) {
                        Log.e("BasicMessageChannel#" + channel.name, "Failed to handle message", e);
                        reply.reply(null);
                    }
                    return;
                }
            default:
                {
                    Channel channel = (Channel) this.secondary;
                    MethodCodec codec = (MethodCodec) channel.codec;
                    // Decoding happens outside the try, so an exception from decodeMethodCall
                    // propagates to the caller instead of being answered.
                    PanelClient call = codec.decodeMethodCall(message);
                    try {
                        ((CallHandler) primary).onMethodCall(call, new ChannelResult(1, this, reply));
                    } catch (RuntimeException e) {
                        Log.e("MethodChannel#" + channel.name, "Failed to handle method call", e);
                        reply.reply(codec.encodeError(e.getMessage(), Log.getStackTraceString(e)));
                    }
                    return;
                }
        }
    }

    public void sendRegisterCode(String email) throws JSONException, ApiException {
        sendEmailVerify(0, email);
    }

    /**
     * A view owned by the second controller returns at once; only the first controller resizes.
     */
    @Override
    public void resize(ViewResize request, ChannelDispatcher callback) {
        if (((PlatformViewsController2) secondary).getPlatformViewById(request.viewId) != null) {
            return;
        }
        ((PlatformViewsController) primary).channelHandler.resize(request, callback);
    }

    public void sendResetCode(String email) throws JSONException, ApiException {
        sendEmailVerify(1, email);
    }

    /**
     * Locale.setDefault changes the default for the whole process. The kind 19 constructor calls
     * this around key generation and restores the old locale in a finally block.
     */
    public void setLocale(Locale locale) {
        Locale.setDefault(locale);
        Context context = (Context) this.secondary;
        Configuration configuration = context.getResources().getConfiguration();
        configuration.setLocale(locale);
        context.createConfigurationContext(configuration);
    }

    /**
     * Returns the server's data array without filtering.
     */
    public JSONArray trafficLog() throws JSONException, ApiException {
        return parseDataArray(authorizedGet("/user/stat/getTrafficLog"));
    }

    /**
     * Only zero and negative amounts are rejected here; the amount then goes to submit with kind
     * transfer.
     */
    public JSONObject transferCommission(long amount) throws NoSuchAlgorithmException, JSONException, ApiException {
        if (amount <= 0L) {
            throw new ApiException(422, "\u91d1\u989d\u5fc5\u987b\u5927\u4e8e 0");
        }
        return commissionOperations().submit("transfer", amount, null, null);
    }

    /**
     * Loads the key under the alias in primary from the Android keystore. A missing key or a key
     * that is not private raises a plain Exception before any unwrapping.
     */
    public Key unwrapKey(byte[] wrappedKey) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        String alias = (String) this.primary;
        Key key = keyStore.getKey(alias, null);
        if (key == null) {
            throw new Exception(TextUtil.concat("No key found under alias: ", alias));
        }
        if (!(key instanceof PrivateKey)) {
            throw new Exception("Not an instance of a PrivateKey");
        }
        PrivateKey privateKey = (PrivateKey) key;
        Cipher cipher = rsaCipher();
        cipher.init(Cipher.UNWRAP_MODE, privateKey, algorithmParameterSpec());
        // The wrapped key is restored as an AES key.
        return cipher.unwrap(wrappedKey, "AES", Cipher.SECRET_KEY);
    }

    /**
     * Builds the info from /user/info and /user/getSubscribe. If the plan name is empty or one of
     * two fixed placeholder texts, it retries first with the full plan list and then with a single
     * plan fetched by id. Failures in either fallback are ignored, and the best result so far is
     * returned.
     */
    public SubscriptionInfo subscriptionInfo() throws JSONException, ApiException {
        ApiClient client = (ApiClient) this.secondary;
        String token = ((SessionStore) client.first).getAuthData();
        if (token == null) {
            throw new ApiException(401, "\u8bf7\u5148\u767b\u5f55");
        }
        JSONObject user = parseDataObject(client.sendRequest("GET", "/user/info", null, token));
        JSONObject subscription = parseDataObject(client.sendRequest("GET", "/user/getSubscribe", null, token));
        // Checked before any fallback, so a session change during the first two requests is
        // rejected.
        if (!token.equals(((SessionStore) client.first).getAuthData())) {
            throw new ApiException(0, "\u767b\u5f55\u72b6\u6001\u5df2\u53d8\u5316\uff0c\u8bf7\u91cd\u65b0\u8bfb\u53d6");
        }
        SubscriptionInfo info = SubscriptionInfo.fromJson(user, subscription, null);
        String planName = info.planName;
        if (planName.isEmpty() || "\u672a\u77e5".equals(planName) || "\u5957\u9910\u4fe1\u606f\u7f3a\u5931".equals(planName)) {
            try {
                info = SubscriptionInfo.fromJson(user, subscription, parseDataArray(authorizedGet("/user/plan/fetch")));
            } catch (Exception e) {}
        }
        String resolvedName = info.planName;
        if (resolvedName.isEmpty() || "\u672a\u77e5".equals(resolvedName)
                || "\u5957\u9910\u4fe1\u606f\u7f3a\u5931".equals(resolvedName)) {
            String planId = subscription.optString("plan_id", "").trim();
            if (planId.isEmpty()) {
                planId = user.optString("plan_id", "").trim();
            }
            // Allows up to 19 digits here, whereas currentPlan limits the id to 10 digits within
            // int range.
            if (planId.matches("[1-9][0-9]{0,18}")) {
                try {
                    JSONObject plan = parseDataObject(client.sendRequest("GET",
                            "/user/plan/fetch?id=" + URLEncoder.encode(planId, "UTF-8"), null, token));
                    info = SubscriptionInfo.fromJson(user, subscription, new JSONArray().put(plan));
                } catch (Exception e) {}
            }
        }
        return info;
    }

    /**
     * method must be 1 to 64 trimmed chars and account 1 to 256. The untrimmed values are what get
     * submitted. A null argument raises NullPointerException.
     */
    public JSONObject withdrawCommission(String method, String account) throws NoSuchAlgorithmException,
            JSONException, ApiException {
        if (method.trim().isEmpty() || method.trim().length() > 64) {
            throw new ApiException(422, "\u8bf7\u9009\u62e9\u63d0\u73b0\u65b9\u5f0f");
        }
        if (account.trim().isEmpty() || account.trim().length() > 256) {
            throw new ApiException(422, "\u8bf7\u8f93\u5165\u6536\u6b3e\u8d26\u53f7");
        }
        return commissionOperations().submit("withdraw", 0L, method, account);
    }

    /**
     * secondary holds the call's arguments, as set by the kind 13 constructor. A Map or JSONObject
     * is looked up by key, null gives null, and any other type raises ClassCastException.
     */
    public Object argument(String key) {
        Object arguments = this.secondary;
        if (arguments == null) {
            return null;
        }
        if (arguments instanceof Map) {
            return ((Map) arguments).get(key);
        }
        if (!(arguments instanceof JSONObject)) {
            throw new ClassCastException();
        }
        return ((JSONObject) arguments).opt(key);
    }

    /**
     * bare is not read; both slots stay null until the caller fills them.
     */
    public PanelClient(int kind, boolean bare) {
        this.kind = kind;
    }

    /**
     * Keeps the application context rather than the Activity, so the instance does not hold the
     * activity after it ends.
     */
    public PanelClient(Activity activity, ApiClient client) {
        kind = 17;
        primary = activity.getApplicationContext();
        this.secondary = client;
    }

    public PanelClient(Context context, int kind) throws IOException, InvalidAlgorithmParameterException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException {
        this.kind = kind;
        // Kind 19 prepares the keystore key; every other kind opens the latency-cache preferences.
        switch (kind) {
            case 19:
                {
                    this.secondary = context;
                    String alias = keyAlias();
                    primary = alias;
                    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                    keyStore.load(null);
                    // A key pair is generated only when the alias has none, so an existing key
                    // survives across runs.
                    if (keyStore.getKey(alias, null) == null) {
                        Locale locale = Locale.getDefault();
                        try {
                            // Key generation runs under an English locale; the previous one is restored afterwards.
                            setLocale(Locale.ENGLISH);
                            Calendar start = Calendar.getInstance();
                            Calendar end = Calendar.getInstance();
                            // The certificate is valid for 25 years from now.
                            end.add(Calendar.YEAR, 25);
                            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
                            generator.initialize(keyGenSpec(start, end));
                            generator.generateKeyPair();
                        } finally {
                            setLocale(locale);
                        }
                    }
                    return;
                }
            default:
                primary = context.getSharedPreferences("demoapp-latency-cache", Context.MODE_PRIVATE);
                return;
        }
    }

    /**
     * Sets a new Callback(28, this) as the given callback's target, which links that callback back
     * to this instance.
     */
    public PanelClient(HostView view, Callback callback) {
        kind = 15;
        this.primary = view;
        this.secondary = callback;
        callback.target = new Callback(28, this);
    }

    /**
     * Creates a fresh CharacterCombiner per instance, so its input is limited to this responder's
     * events.
     */
    public PanelClient(PlatformChannels channel) {
        kind = 23;
        secondary = new CharacterCombiner();
        this.primary = channel;
    }

    /**
     * primary starts as an empty map, which onMethodCall returns when no keyboard channel is
     * attached.
     */
    public PanelClient(Callback callback) {
        kind = 1;
        this.secondary = callback;
        primary = new HashMap<>();
    }

    /**
     * On API 33 and above, automatic handwriting is turned off for the view. The callback's target
     * is then set to this instance.
     */
    public PanelClient(View view, InputMethodManager inputMethodManager, Callback callback) {
        kind = 9;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            io.flutter.embedding.engine.renderer.HandwritingSupport.disableAutoHandwriting(view);
        }
        this.secondary = view;
        this.primary = inputMethodManager;
        callback.target = this;
    }

    /**
     * The method name goes in primary and the arguments in secondary; onMethodCall and argument
     * read them from there.
     */
    public PanelClient(Object arguments, String method) {
        kind = 13;
        this.primary = method;
        this.secondary = arguments;
    }

    /**
     * secondary is a kind 20 instance, which holds a ReentrantLock and an insertion-ordered
     * LinkedHashMap.
     */
    public PanelClient(CacheOwner owner) {
        kind = 22;
        PanelClient entries = new PanelClient(20);
        this.primary = owner;
        secondary = entries;
    }

    public PanelClient(int kind) {
        this.kind = kind;
        switch (kind) {
            case 20:
                primary = new ReentrantLock();
                secondary = new LinkedHashMap<>();
                return;
            case 24:
                primary = new LongSparseArray<>();
                secondary = new PriorityQueue<>();
                return;
            default:
                primary = new HashMap<>();
                secondary = new HashMap<>();
                return;
        }
    }

    /**
     * Copies the builder's maps, so later changes to the builder do not reach this registry.
     */
    public PanelClient(RegistryBuilder builder) {
        kind = 16;
        primary = new HashMap<>(builder.constructors);
        secondary = new HashMap<>(builder.wrappers);
    }

    /**
     * Each case opens one named channel with its codec: JsonMethods for platform, textinput and
     * localization, StandardMethods for the two platform-view channels. It stores the channel in
     * primary and installs a Callback wrapping this instance under a per-channel code.
     */
    public PanelClient(Messenger messenger, int kind) {
        this.kind = kind;
        switch (kind) {
            case 3:
                {
                    Callback handler = new Callback(10, this);
                    Channel channel = new Channel(messenger, "flutter/platform", JsonMethods.INSTANCE, 10);
                    primary = channel;
                    channel.setMethodCallHandler(handler);
                    return;
                }
            case 4:
                {
                    Callback handler = new Callback(12, this);
                    Channel channel = new Channel(messenger, "flutter/platform_views_2", StandardMethods.INSTANCE, 10);
                    primary = channel;
                    channel.setMethodCallHandler(handler);
                    return;
                }
            case 5:
                {
                    Callback handler = new Callback(11, this);
                    Channel channel = new Channel(messenger, "flutter/platform_views", StandardMethods.INSTANCE, 10);
                    primary = channel;
                    channel.setMethodCallHandler(handler);
                    return;
                }
            case 8:
                {
                    Callback handler = new Callback(21, this);
                    Channel channel = new Channel(messenger, "flutter/textinput", JsonMethods.INSTANCE, 10);
                    primary = channel;
                    channel.setMethodCallHandler(handler);
                    return;
                }
            default:
                {
                    Callback handler = new Callback(7, this);
                    Channel channel = new Channel(messenger, "flutter/localization", JsonMethods.INSTANCE, 10);
                    primary = channel;
                    channel.setMethodCallHandler(handler);
                    return;
                }
        }
    }

    /**
     * Installs the handler on the processtext channel without keeping the channel; only the
     * PackageManager is stored.
     */
    public PanelClient(Messenger messenger, PackageManager packageManager) {
        kind = 6;
        Callback handler = new Callback(13, this);
        this.primary = packageManager;
        new Channel(messenger, "flutter/processtext", StandardMethods.INSTANCE, 10).setMethodCallHandler(handler);
    }

    /** Rethrows any throwable without declaring it. */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the throwable is rethrown as is without a throws clause. The
        // RuntimeException return type lets callers write throw sneakyThrow(thrown).
        throw (T) thrown;
    }
}

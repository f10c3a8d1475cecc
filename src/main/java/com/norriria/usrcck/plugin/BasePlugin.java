/*
 * Base of the channel plugins. Each report method is a default that does nothing, for a plugin
 * that does not track that event. The report*Callback* methods tell the platform server at
 * BstConfig.DOMAIN what a plugin sent: each POSTs a UTF-8 form on the report thread, so the
 * caller never waits, and logs a failure instead of throwing it.
 */
package com.norriria.usrcck.plugin;

import android.app.Activity;
import android.app.Application;

import com.norriria.proxy.ProxyRole;
import com.norriria.usrcck.units.BstConfig;
import com.norriria.usrcck.units.BstLog;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Subclasses pass their SDKParams up and override the report methods for the events they track;
 * any report a subclass leaves alone does nothing when it is called.
 */
public abstract class BasePlugin {
    /**
     * One thread for all plugins, so a callback result always follows its callback start.
     */
    private static final ExecutorService REPORTS = Executors.newSingleThreadExecutor();

    /**
     * getClass() gives the runtime subclass, so a GDT plugin logs under the tag "GDT"; GameExample
     * waits for this plugin's "/advertising/callback/result" log lines under that tag.
     */
    protected final String TAG = getClass().getSimpleName();
    protected SDKParams sdkParams;
    /**
     * Only init sets this in the class shown, and nothing here clears it, so a subclass that
     * overrides init turns the flag true only by calling super.init or setting it itself.
     */
    protected boolean isInit;

    public interface AdvertisingCallbackStartListener {
        /**
         * Called on the single report thread, not the main thread, and only with a non-empty id; a
         * result report posted from inside it is queued behind the current task, so it cannot
         * overtake the start.
         */
        void onCallbackStart(String callbackId);
    }

    public BasePlugin(SDKParams sdkParams) {
        this.sdkParams = sdkParams;
    }

    public void init(Application application) {
        isInit = true;
    }

    public void activate(Activity activity) {
    }

    public void registerReport(String advertisingid, String userid) {
    }

    public void loginReport(String advertisingid) {
    }

    public void roleInfoReport(ProxyRole proxyRoleData) {
    }

    public void createOrderReport(String orderid, String goodsid, String goodsname, String goodsinfo, double price, String backurl, String extstr) {
    }

    public void payReport(boolean ispaysuccess, String orderid, String goodsid, String goodsname, String goodsinfo, double price, String backurl, String extstr) {
    }

    /**
     * Yuan with two decimals, such as "9.99".
     */
    protected String formatAmountYuan(double amount) {
        // Locale.US keeps the decimal separator a dot whatever the device locale: 9.99 gives
        // "9.99" and 1 gives "1.00".
        return String.format(Locale.US, "%.2f", amount);
    }

    protected void reportRegisterCallbackResult(String advertisingid, String adplatform) {
        // With APP_ID "gdt-app", advertisingid "ad-1" and an empty adplatform, the form is
        // app_id=gdt-app&event=register&advertising_id=ad-1&adplatform=, which GDTTest awaits in
        // the server output.
        post("/advertising/report", null, "app_id", BstConfig.APP_ID, "event", "register",
                "advertising_id", advertisingid, "adplatform", adplatform);
    }

    protected void reportLoginCallbackResult(String advertisingid, String adplatform) {
        // Same endpoint as register; the two are told apart only by the event field.
        post("/advertising/report", null, "app_id", BstConfig.APP_ID, "event", "login",
                "advertising_id", advertisingid, "adplatform", adplatform);
    }

    /**
     * The listener hears the callback id only when the server starts the callback.
     */
    protected void reportAdvertisingCallbackStart(String backurl, String adplatform, String ext, AdvertisingCallbackStartListener listener) {
        // Only this report passes a listener; the others pass null, so their replies are just
        // logged.
        post("/advertising/callback/start", listener, "app_id", BstConfig.APP_ID,
                "backurl", backurl, "adplatform", adplatform, "ext", ext);
    }

    protected void reportAdvertisingCallbackResult(String callbackId, int status, String msg) {
        // The status goes as its decimal text, so 1 becomes "1"; a null msg goes as an empty
        // value.
        post("/advertising/callback/result", null, "callback_id", callbackId,
                "status", String.valueOf(status), "msg", msg);
    }

    /**
     * fields holds names and values in turn.
     */
    private void post(String path, AdvertisingCallbackStartListener listener, String... fields) {
        // Building the form also runs inside the task, so even a bad argument list ends in the log
        // instead of reaching the caller.
        REPORTS.execute(() -> {
            try {
                StringBuilder form = new StringBuilder();
                // Pairs are read two at a time; an odd count makes fields[i + 1] throw
                // ArrayIndexOutOfBoundsException, which the catch below logs as a failure.
                for (int i = 0; i < fields.length; i += 2) {
                    form.append(i == 0 ? "" : "&").append(fields[i]).append('=')
                            .append(URLEncoder.encode(fields[i + 1] == null ? "" : fields[i + 1], "UTF-8"));
                }
                // DOMAIN is read when the task runs, not when the report is made, so it must be
                // set by then; an empty DOMAIN gives a malformed URL that is logged as a failure.
                HttpURLConnection connection = (HttpURLConnection) new URL(BstConfig.DOMAIN + path).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                // Closing the output stream ends the request body before the reply is read.
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(form.toString().getBytes("UTF-8"));
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                // HttpURLConnection throws here for an HTTP status of 400 or above, so such a
                // reply is logged as a failure without its body.
                try (InputStream input = connection.getInputStream()) {
                    byte[] buffer = new byte[1024];
                    for (int count; (count = input.read(buffer)) != -1; ) {
                        body.write(buffer, 0, count);
                    }
                }
                String reply = body.toString("UTF-8");
                // A reply that is not a JSON object throws here and is logged as a failure.
                JSONObject result = new JSONObject(reply);
                // A missing status reads as 0, so only an explicit 1 counts as accepted.
                if (result.optInt("status") != 1) {
                    BstLog.e(TAG, path + " refused: " + reply);
                    return;
                }
                BstLog.i(TAG, path + " -> " + reply);
                // optString gives "" when callback_id is absent, which the check below treats as
                // no callback started.
                String callbackId = result.optString("callback_id");
                if (listener != null && !callbackId.isEmpty()) {
                    listener.onCallbackStart(callbackId);
                }
            } catch (Exception e) {
                // The accepted, refused and failed log lines all begin with path, so a waiter
                // matching on the path sees the report finish in any of the three ways.
                BstLog.e(TAG, path + " failed", e);
            }
        });
    }
}

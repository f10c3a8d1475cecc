/*
 * Runs the game's whole flow against a server already listening at platform.host and the
 * platform.* ports. It configures the TCP session service from a reply shaped like the HTTP init
 * reply, waits for ensureReady, prints the login form and logs out, then drives the GDT plugin
 * through every report. It ends only after the logout reply (when the session was ready) and the
 * plugin's callback result have come back, and then keeps the session up for three more seconds.
 * Logs go to standard output through ShadowLog.
 */
package com.norriria.usrcck.example;

import static com.norriria.usrcck.StandInServer.idleUntil;

import android.app.Activity;
import android.app.Application;

import com.norriria.proxy.ProxyRole;
import com.norriria.usrcck.plugin.PluginManager;
import com.norriria.usrcck.plugin.SDKParams;
import com.norriria.usrcck.plugin.channel.GDT;
import com.norriria.usrcck.tcp.TcpAction;
import com.norriria.usrcck.tcp.TcpLongConnectionService;
import com.norriria.usrcck.tcp.TcpNetworkMonitor;
import com.norriria.usrcck.units.BstConfig;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The game's part, against the stand-in platform server (see README): a TCP session that gates the
 * login form, then the ad tracking plugin's reports. Run by its own README command.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    @Test
    public void run() throws Exception {
        // The defaults assume a local server on ports 9100 and 9101; any -Dplatform.* property
        // overrides them.
        String host = System.getProperty("platform.host", "127.0.0.1");
        int tcpPort = Integer.getInteger("platform.tcpPort", 9100);
        int httpPort = Integer.getInteger("platform.httpPort", 9101);
        ShadowLog.stream = System.out;
        // Both BstConfig values are set before configure and before any report, since BasePlugin
        // reads them when each queued report runs.
        BstConfig.APP_ID = System.getProperty("platform.appId", "demo-app");
        BstConfig.DOMAIN = "http://" + host + ":" + httpPort;
        PluginManager.getInstance().setPromoteId("demo-promote");
        Application application = RuntimeEnvironment.getApplication();

        List<String> messages = new CopyOnWriteArrayList<>();
        TcpLongConnectionService service = TcpLongConnectionService.getInstance();
        service.setStatusCallback((state, detail) -> System.out.println("status " + state + ": " + detail));
        // Shaped like the platform's HTTP init reply with the IP limit on.
        JSONObject initReply = new JSONObject().put("ip_limit_enabled", 1)
                .put("tcp", new JSONObject().put("port", tcpPort));
        service.configure(initReply, BstConfig.DOMAIN, message -> {
            System.out.println("message " + message);
            messages.add(message);
        });
        TcpNetworkMonitor monitor = new TcpNetworkMonitor();
        // Started after configure; TcpSessionTest shows that the monitor registers a network
        // callback only when the configured limit is on.
        monitor.start(application);
        // The boxed value stays null until the callback fires, which is how the wait below tells
        // an answer from no answer yet.
        Boolean[] ready = {null};
        service.ensureReady((success, message) -> {
            System.out.println("ensureReady " + success + ": " + message);
            ready[0] = success;
        });
        idleUntil(() -> ready[0] != null);
        // When the session fails, the form and the logout are skipped, and the final wait no
        // longer needs the logout reply.
        if (ready[0]) {
            // With a ready session the form gains tcp_session_id and the URL-encoded
            // tcp_session_token after the given fields.
            System.out.println("login form: " + service.appendSessionForm("account=demo&password=secret"));
            service.sendAction(TcpAction.ACTION_LOGOUT, success -> System.out.println("off_line sent: " + success));
        }

        SDKParams params = new SDKParams();
        params.appId = "demo-action-set";
        params.appKey = "demo-secret";
        GDT gdt = new GDT(params);
        gdt.init(application);
        gdt.activate(Robolectric.buildActivity(Activity.class).get());
        gdt.registerReport("demo-ad", "player-1");
        gdt.loginReport("demo-ad");
        ProxyRole role = new ProxyRole();
        // The same ProxyRole is reused; the second report changes only the event name and the
        // level.
        role.setEventname("创建角色");
        role.setRolename("Hero");
        role.setRolelevel("1");
        gdt.roleInfoReport(role);
        role.setEventname("角色升级");
        role.setRolelevel("2");
        gdt.roleInfoReport(role);
        gdt.createOrderReport("order-1", "gem-60", "60 Gems", "", 9.99, "", "");
        // A successful payment of 9.99 starts an advertising callback whose backurl points at this
        // server's /pay/notify.
        gdt.payReport(true, "order-1", "gem-60", "60 Gems", "", 9.99, BstConfig.DOMAIN + "/pay/notify", "");

        // The GDT log line starts with "/advertising/callback/result" whether that report was
        // accepted, refused or failed, so this wait ends once the result report has finished in
        // any of those ways.
        idleUntil(() -> (!ready[0] || messages.stream().anyMatch(m -> m.contains(TcpAction.ACTION_LOGOUT_SUCCESS)))
                && ShadowLog.getLogsForTag("GDT").stream().anyMatch(item -> item.msg.startsWith("/advertising/callback/result")));
        // The session stays up a few seconds, so the heartbeat shows.
        long end = System.currentTimeMillis() + 3000;
        idleUntil(() -> System.currentTimeMillis() > end);
        // Stopping the monitor removes its network callback before the session itself is stopped.
        monitor.stop();
        service.stop();
    }
}

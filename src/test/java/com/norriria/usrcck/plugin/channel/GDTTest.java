/*
 * Checks the GDT plugin against a StandInServer started once for the class. Each test looks at two
 * things: the plugin's SDK calls, as logged under the GDTAction tag, and the forms its reports
 * post, as seen in the server output. Each test builds a fresh plugin with the same parameters,
 * and init() gives an initialized plugin with the log cleared.
 */
package com.norriria.usrcck.plugin.channel;

import static com.norriria.usrcck.StandInServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.norriria.proxy.ProxyRole;
import com.norriria.usrcck.StandInServer;
import com.norriria.usrcck.plugin.PluginManager;
import com.norriria.usrcck.plugin.SDKParams;
import com.norriria.usrcck.units.BstConfig;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GDTTest {
    private static final String APP_ID = "gdt-app";
    private static StandInServer server;

    private GDT gdt;

    @BeforeClass
    public static void startServer() throws IOException {
        server = new StandInServer(APP_ID);
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    @Before
    public void setUp() {
        // BstConfig and PluginManager hold static, shared values, so each test sets them again
        // before it builds its plugin.
        BstConfig.APP_ID = APP_ID;
        BstConfig.DOMAIN = "http://127.0.0.1:" + server.httpPort;
        PluginManager.getInstance().setPromoteId("promote-1");
        SDKParams params = new SDKParams();
        params.appId = "action-set-1";
        params.appKey = "secret-1";
        gdt = new GDT(params);
    }

    private static List<String> tracked() {
        // The GDTAction lines come back in the order they were logged, from Robolectric's log
        // capture.
        return ShadowLog.getLogsForTag("GDTAction").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    private void init() {
        gdt.init(RuntimeEnvironment.getApplication());
        // Clearing drops the lines logged during init, so a test sees only the calls its own
        // reports make.
        ShadowLog.clear();
    }

    private static ProxyRole role(String eventname, String rolelevel, String rolename) {
        ProxyRole role = new ProxyRole();
        role.setEventname(eventname);
        role.setRolelevel(rolelevel);
        role.setRolename(rolename);
        return role;
    }

    @Test
    public void initStartsTracking() {
        gdt.init(RuntimeEnvironment.getApplication());
        gdt.activate(Robolectric.buildActivity(Activity.class).get());
        // Expects the appId and appKey from SDKParams, the fixed channel value and the promote id
        // from PluginManager, then start() once the plugin is activated.
        assertEquals(Arrays.asList("init(action-set-1, secret-1, CHANNEL_TENCENT, promote-1)", "start()"), tracked());
    }

    @Test
    public void reportsBeforeInitAreDropped() {
        gdt.registerReport("ad-1", "u-1");
        gdt.loginReport("ad-1");
        gdt.roleInfoReport(role("升级", "3", "hero"));
        gdt.createOrderReport("o-1", "g-1", "Sword", "", 9.99, "", "");
        gdt.payReport(true, "o-1", "g-1", "Sword", "", 9.99, "", "");
        // Without init, none of these reports may log a tracking call.
        assertTrue(tracked().isEmpty());
    }

    @Test
    public void registerAndLoginAreReportedToThePlatform() {
        init();
        gdt.registerReport("ad-1", "");
        gdt.loginReport("ad-2");
        // The tracking log records each of them as default with true, while the platform still
        // receives the advertising id given to each call.
        assertEquals(Arrays.asList("onRegister(default, true)", "onLogin(default, true)"), tracked());
        // The server output keeps every earlier line, so each awaited line is unique by its event
        // and id; adplatform goes empty.
        server.await("/advertising/report app_id=gdt-app&event=register&advertising_id=ad-1&adplatform=");
        server.await("/advertising/report app_id=gdt-app&event=login&advertising_id=ad-2&adplatform=");
    }

    @Test
    public void roleInfoReportFollowsTheEventName() {
        init();
        gdt.roleInfoReport(role("角色升级", "12", "hero"));
        gdt.roleInfoReport(role("创建角色", "1", "hero"));
        gdt.roleInfoReport(role("进入游戏", "5", "hero"));
        // Only the first two event names lead to SDK calls: the level event passes the level and
        // the create event passes the role name; the third event logs nothing.
        assertEquals(Arrays.asList("onUpdateLevel(12)", "onCreateRole(hero)"), tracked());
    }

    @Test
    public void createOrderReportSendsCheckout() {
        init();
        gdt.createOrderReport("o-1", "g-1", "Sword", "", 9.99, "", "");
        // The goods name fills both name slots, the count is 1 and the currency is CNY.
        assertEquals(Arrays.asList("onCheckout(Sword, Sword, g-1, 1, false, , CNY, true)"), tracked());
    }

    @Test
    public void payReportSendsPurchaseInCentsAndReportsTheCallback() {
        init();
        gdt.payReport(true, "o-1", "g-1", "Sword", "", 9.99, "http://127.0.0.1/back", "");
        // Waits for the server's log of the start reply, then takes the callback id out with the
        // regex so that the next await can match this payment's result.
        String started = server.await("http -> {\"status\":1,\"callback_id\":");
        String callbackId = started.replaceAll(".*\"callback_id\":\"([^\"]*)\".*", "$1");
        // A successful payment is expected to report status=1 with an empty msg.
        server.await("/advertising/callback/result callback_id=" + callbackId + "&status=1&msg=");
        // 9.99 yuan appears as 999 cents in onPurchase.
        assertEquals(Arrays.asList("onPurchase(Sword, Sword, g-1, 1, 平台, CNY, 999, true)"), tracked());
        // The start form carries URL-encoded JSON, here "amount":"9.99" as formatAmountYuan writes
        // it.
        assertTrue(server.await("/advertising/callback/start app_id=gdt-app").contains("%22amount%22%3A%229.99%22"));

        ShadowLog.clear();
        // A price of 1 gives 100 cents, and this payment is reported with success false.
        gdt.payReport(false, "o-2", "g-2", "Shield", "", 1, "http://127.0.0.1/back", "");
        // Matching the URL-encoded id g-2 finds this payment's start form and not the first
        // payment's.
        assertTrue(server.await("%22id%22%3A%22g-2%22").contains("%22success%22%3Afalse"));
        // Runs the main looper until the purchase line has been logged, then checks it.
        idleUntil(() -> !tracked().isEmpty());
        assertEquals(Arrays.asList("onPurchase(Shield, Shield, g-2, 1, 平台, CNY, 100, false)"), tracked());
    }
}

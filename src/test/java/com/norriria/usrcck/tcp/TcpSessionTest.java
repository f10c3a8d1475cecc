/*
 * Exercises the singleton TcpLongConnectionService through configure, ensureReady, sends, pushes
 * and stop. The other end is either a StandInServer started once for the class or a Peer socket
 * that the test scripts by hand. The status callback records each "state detail" line and checks
 * that it arrives on the main looper, and pushed messages go into messages. Because the service is
 * shared, tearDown stops it after every test so that no session leaks into the next one.
 */
package com.norriria.usrcck.tcp;

import static com.norriria.usrcck.StandInServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.norriria.usrcck.StandInServer;
import com.norriria.usrcck.model.GameRoleData;
import com.norriria.usrcck.units.BstConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;

@RunWith(RobolectricTestRunner.class)
public class TcpSessionTest {
    private static final String APP_ID = "test-app";
    private static final String DOMAIN = "http://127.0.0.1";
    private static StandInServer server;

    /**
     * Every test shares this one instance, while states and messages are new for each test.
     */
    private final TcpLongConnectionService service = TcpLongConnectionService.getInstance();
    private final List<String> states = new CopyOnWriteArrayList<>();
    private final List<String> messages = new CopyOnWriteArrayList<>();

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
        BstConfig.APP_ID = APP_ID;
        // Registered again in each test, so every test's states list sees only its own statuses.
        service.setStatusCallback((state, detail) -> {
            assertEquals(Looper.getMainLooper(), Looper.myLooper());
            states.add(state + " " + detail);
        });
    }

    @After
    public void tearDown() {
        // Stopping also fails any ensureReady still waiting, as
        // stopClearsTheSessionAndFailsWaiters checks.
        service.stop();
    }

    private static JSONObject limitOn(int port) throws Exception {
        // Shaped like the platform's HTTP init reply: the limit on and the TCP port to dial.
        return new JSONObject().put("ip_limit_enabled", 1).put("tcp", new JSONObject().put("port", port));
    }

    private boolean ensureReady() {
        AtomicReference<Boolean> result = new AtomicReference<>();
        service.ensureReady((success, message) -> result.set(success));
        idleUntil(() -> result.get() != null);
        // The result is unboxed, so it must be set by then; otherwise idleUntil fails the test
        // after ten seconds.
        return result.get();
    }

    private long sessionId() {
        // optLong gives 0 when there is no session id, which the tests read as no session.
        return service.getSessionParameters().optLong("tcp_session_id");
    }

    private long connect() throws Exception {
        service.configure(limitOn(server.tcpPort), DOMAIN, messages::add);
        assertTrue(ensureReady());
        return sessionId();
    }

    private boolean heard(String state) {
        // A condition that is already true idles the looper once, so status callbacks already
        // posted reach states before the check.
        idleUntil(() -> true);
        return states.stream().anyMatch(line -> line.startsWith(state + " "));
    }

    @Test
    public void limitOffNeedsNoSession() throws Exception {
        // With the limit off, even an empty domain is accepted and no TCP session is needed.
        service.configure(new JSONObject().put("ip_limit_enabled", 0), "", messages::add);
        assertTrue(heard("TCP_DISABLED"));
        assertTrue(ensureReady());
        // With no session, the form comes back unchanged.
        assertEquals("a=1", service.appendSessionForm("a=1"));
    }

    @Test
    public void configureRefusesBadSettings() throws Exception {
        // Port 0 and an empty domain are each refused with IllegalArgumentException, and the
        // refusal is reported as CONFIG_FAILED.
        for (Object[] bad : new Object[][] {{0, DOMAIN}, {server.tcpPort, ""}}) {
            try {
                service.configure(limitOn((Integer) bad[0]), (String) bad[1], messages::add);
                fail("configured " + bad[0] + " " + bad[1]);
            } catch (IllegalArgumentException expected) {
            }
        }
        assertTrue(heard("CONFIG_FAILED"));
        // An empty app id is refused too; setUp restores it for the next test.
        BstConfig.APP_ID = "";
        try {
            service.configure(limitOn(server.tcpPort), DOMAIN, messages::add);
            fail("configured without an app id");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void handshakeSendsInitWithAppId() throws Exception {
        long id = connect();
        // The server logs each received line as tcp#<session id> <- line, so this checks that the
        // init carried the configured app id.
        server.await("tcp#" + id + " <- {\"action\":\"init\",\"app_id\":\"" + APP_ID + "\"}");
        assertTrue(service.isSessionReady());
        assertTrue(heard("SESSION_READY"));
    }

    @Test
    public void loginFormCarriesSessionCredentials() throws Exception {
        long id = connect();
        String token = service.getSessionParameters().getString("tcp_session_token");
        // The token is URL-encoded in the form, so characters such as + come through intact.
        assertEquals("a=1&tcp_session_id=" + id + "&tcp_session_token=" + URLEncoder.encode(token, "UTF-8"),
                service.appendSessionForm("a=1"));
        service.stop();
        try {
            // After stop, the form is refused with IllegalStateException instead of going out
            // without credentials.
            service.appendSessionForm("a=1");
            fail("form without a ready session");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void businessMessagesNeedAReadySession() throws Exception {
        // Refused while no session is ready.
        assertFalse(service.sendMessage("{\"action\":\"chat\"}"));
        long id = connect();
        // An embedded newline would split the message into two lines on the wire, so it is
        // refused; an empty payload is refused too.
        assertFalse(service.sendMessage("{\"action\":\n\"chat\"}"));
        assertFalse(service.sendMessage(new byte[0]));
        AtomicReference<Boolean> sent = new AtomicReference<>();
        // true means the action was queued; the callback later reports whether it was written, and
        // the server answers with the logout success push.
        assertTrue(service.sendAction(TcpAction.ACTION_LOGOUT, sent::set));
        idleUntil(() -> sent.get() != null && messages.stream().anyMatch(m -> m.contains(TcpAction.ACTION_LOGOUT_SUCCESS)));
        assertTrue(sent.get());
        server.await("tcp#" + id + " <- {\"action\":\"off_line\"}");
    }

    @Test
    public void pushesReachTheMessageCallback() throws Exception {
        connect();
        server.push("{\"action\":\"notice\",\"text\":\"hello\"}");
        // A line typed on the server's input reaches the message callback unchanged.
        idleUntil(() -> messages.contains("{\"action\":\"notice\",\"text\":\"hello\"}"));
    }

    @Test
    public void heartbeatPingsAfterInitAndAtTheConfiguredInterval() throws Exception {
        long id = connect();
        String ping = "tcp#" + id + " <- {\"action\":\"ping\"}";
        // A ping follows the init before any heartbeat config arrives.
        server.await(ping);
        server.push("{\"action\":\"heartbeat_config\",\"heartbeat_seconds\":1}");
        idleUntil(() -> states.stream().anyMatch(line -> line.startsWith("PING_SEND reason=heartbeat_config")));
        // The count includes that first ping; at a one-second interval the fourth arrives well
        // within the ten-second wait.
        idleUntil(() -> server.count(ping) >= 4);
    }

    @Test
    public void failedHandshakesFailEnsureReady() throws Exception {
        // The server was started for test-app, so an init with other-app is refused and
        // ensureReady fails.
        BstConfig.APP_ID = "other-app";
        service.configure(limitOn(server.tcpPort), DOMAIN, messages::add);
        assertFalse(ensureReady());
        BstConfig.APP_ID = APP_ID;
        try (Peer peer = new Peer()) {
            service.configure(limitOn(peer.listener.getLocalPort()), DOMAIN, messages::add);
            peer.accept();
            AtomicReference<Boolean> result = new AtomicReference<>();
            service.ensureReady((success, message) -> result.set(success));
            // A connected push with status 1 but without a session_token fails the handshake.
            peer.send("{\"action\":\"connected\",\"status\":1,\"session_id\":5}");
            idleUntil(() -> result.get() != null);
            assertFalse(result.get());
            peer.listener.setSoTimeout(2000);
            try {
                // No reconnect reaches the peer within two seconds, so accept times out.
                peer.accept();
                fail("reconnected after a connected push without a token");
            } catch (SocketTimeoutException expected) {
            }
        }
    }

    @Test
    public void lostConnectionsReconnect() throws Exception {
        try (Peer peer = new Peer()) {
            // Calls init with the host, the port and 1000 directly, instead of configure.
            service.init("127.0.0.1", peer.listener.getLocalPort(), 1000, messages::add);
            peer.accept();
            // Silent: the handshake times out.
            peer.handshake(7);
            // Each new session sends a ping right after its init.
            assertEquals("{\"action\":\"ping\"}", peer.in.readLine());
            // Closing the socket makes the service connect again, which handshake(8) accepts.
            peer.socket.close();
            peer.handshake(8);
            assertEquals("{\"action\":\"ping\"}", peer.in.readLine());
            // A ping reply with status 0 also ends the session and leads to a third connection.
            peer.send("{\"action\":\"ping\",\"status\":0,\"msg\":\"expired\"}");
            peer.handshake(9);
            // The service ends up holding the newest session.
            idleUntil(() -> sessionId() == 9);
        }
    }

    @Test
    public void exitPushForcesOfflineUntilEnsureReady() throws Exception {
        long first = connect();
        server.push("{\"action\":\"exit\",\"msg\":\"kicked\"}");
        // The exit message still reaches the message callback while the service goes offline.
        idleUntil(() -> messages.stream().anyMatch(m -> m.contains("kicked")));
        assertTrue(heard("FORCED_OFFLINE"));
        // While forced offline, init does not restart the connection; only ensureReady brings up a
        // new session.
        service.init(messages::add);
        assertFalse(service.isRunning());
        assertFalse(service.isConnected());
        assertTrue(ensureReady());
        assertNotEquals(first, sessionId());
    }

    @Test
    public void networkSwitchReplacesTheSession() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        long first = connect();
        TcpNetworkMonitor monitor = new TcpNetworkMonitor();
        monitor.start(context);
        // With the limit on, starting the monitor registers exactly one network callback.
        assertEquals(1, connectivity.getNetworkCallbacks().size());
        // Acts out a new network becoming available.
        connectivity.getNetworkCallbacks().iterator().next().onAvailable(ShadowNetwork.newInstance(77));
        assertTrue(heard("NETWORK_CHANGED"));
        // A new, non-zero session id shows that the old session was replaced, not only reported.
        idleUntil(() -> sessionId() != 0 && sessionId() != first);
        monitor.stop();
        assertTrue(connectivity.getNetworkCallbacks().isEmpty());
        // With the limit off, starting the monitor again registers nothing.
        service.configure(new JSONObject().put("ip_limit_enabled", 0), DOMAIN, messages::add);
        monitor.start(context);
        assertTrue(connectivity.getNetworkCallbacks().isEmpty());
    }

    @Test
    public void stopClearsTheSessionAndFailsWaiters() throws Exception {
        try (Peer peer = new Peer()) {
            service.configure(limitOn(peer.listener.getLocalPort()), DOMAIN, messages::add);
            peer.accept();
            AtomicReference<Boolean> result = new AtomicReference<>();
            service.ensureReady((success, message) -> result.set(success));
            // Stopping while ensureReady is still pending makes it fail with false.
            service.stop();
            idleUntil(() -> result.get() != null);
            assertFalse(result.get());
            assertFalse(service.isConnected());
            // -1 is end of stream: the service has closed its socket.
            assertEquals(-1, peer.in.read());
        }
        long id = connect();
        service.stop();
        // stop also removes the session id from the session parameters, and the server logs the
        // close.
        assertFalse(service.getSessionParameters().has("tcp_session_id"));
        server.await("tcp#" + id + " closed by the client");
    }

    @Test
    public void identityUpdatesAreReported() {
        // Neither call needs a connection; each reports its own status.
        service.setHeartbeatUid("u-1");
        GameRoleData role = new GameRoleData();
        role.setRoleId("r-1");
        service.setHeartbeatRole(role);
        // The role update is made after the uid update, so once the role line is seen, the uid
        // line is expected in states too.
        idleUntil(() -> states.stream().anyMatch(line -> line.startsWith("ROLE_UPDATED role_id=r-1")));
        assertTrue(states.stream().anyMatch(line -> line.startsWith("IDENTITY_UPDATED uid=u-1")));
    }

    /**
     * A server played by the test, for replies the stand-in never gives.
     */
    private static final class Peer implements AutoCloseable {
        /**
         * Port 0 picks a free port, which the tests read back with getLocalPort.
         */
        final ServerSocket listener = new ServerSocket(0);
        Socket socket;
        BufferedReader in;

        Peer() throws IOException {
            // Ten-second timeouts make a stuck accept or read fail the test instead of hanging it.
            listener.setSoTimeout(10000);
        }

        void accept() throws IOException {
            socket = listener.accept();
            socket.setSoTimeout(10000);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        }

        void send(String line) throws IOException {
            socket.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
        }

        void handshake(long sessionId) throws IOException {
            accept();
            // The token "t+<id>" contains a + sign, which the login form must URL-encode.
            send("{\"action\":\"connected\",\"status\":1,\"session_id\":" + sessionId + ",\"session_token\":\"t+" + sessionId + "\"}");
            // The service must answer the connected push with an init that carries the app id
            // before the peer confirms with init status 1.
            assertEquals("{\"action\":\"init\",\"app_id\":\"" + APP_ID + "\"}", in.readLine());
            send("{\"action\":\"init\",\"status\":1}");
        }

        @Override
        public void close() throws IOException {
            listener.close();
        }
    }
}

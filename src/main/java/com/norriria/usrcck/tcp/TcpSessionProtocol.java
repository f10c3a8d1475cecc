/*
 * Keeps one long-lived TCP session that gates HTTP login when the server enables its IP limit.
 * configure or init validates the host and port, and connectIfNeeded opens a socket read on a pool
 * thread. handleMessage then runs the handshake: a connected push supplies the session id and
 * token, an init request with the app id is written, and a successful init reply marks the session
 * ready, starts pings and releases ensureReady waiters. All mutable state is guarded by lock. A
 * generation counter, bumped on every connect and disconnect, makes stale readers, writes, timers
 * and main-thread callbacks drop themselves.
 */
package com.norriria.usrcck.tcp;

import android.os.Handler;
import android.os.Looper;

import com.norriria.usrcck.model.GameRoleData;
import com.norriria.usrcck.units.BstConfig;
import com.norriria.usrcck.units.BstLog;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 协议、Socket、心跳、重连和串行写入收敛在该内部协调层。
 */
public class TcpSessionProtocol {

    private static final String TAG = "TcpLongConnectionService";
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Guards every mutable field below; callbacks and scheduled tasks re-enter it and compare
     * generation before acting.
     */
    private final Object lock = new Object();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Each connection attempt gets its own blocking reader thread from this pool.
     */
    private final ExecutorService readers = Executors.newCachedThreadPool();
    /**
     * A single thread serialises all socket writes, so bytes of separate messages never
     * interleave.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor();
    /**
     * Runs the handshake timeout, the reconnect delay and the heartbeat timer, one at a time.
     */
    private final ScheduledExecutorService scheduler = Executors
            .newSingleThreadScheduledExecutor();
    /**
     * ensureReady callbacks still waiting for the handshake; completeReadyLocked drains them on
     * success, failure or stop.
     */
    private final List<TcpReadyCallback> waiting = new ArrayList<>();

    protected TcpSessionProtocol() {
    }

    private volatile TcpMessageCallback messageCallback;
    private volatile TcpStatusCallback statusCallback;

    /**
     * True only when the HTTP init response had ip_limit_enabled == 1; when false every readiness
     * check succeeds without a socket.
     */
    private boolean enabled;
    /**
     * Whether connecting and reconnecting are allowed; stop and a server exit clear it.
     */
    private boolean running;
    /**
     * Set by a server exit push; blocks init, reconnect and network-change handling until
     * ensureReady clears it.
     */
    private boolean forced;

    private String host = "";
    private int port;
    private String appId = "";
    /**
     * Used both as the socket connect timeout and as the whole handshake deadline; init with a
     * non-positive value falls back to 10000.
     */
    private int timeoutMs = 10000;

    private Socket socket;
    private OutputStream output;
    private long sessionId;
    private String token = "";
    /**
     * Set once a valid connected push has been taken and the init request queued; a second
     * connected is ignored.
     */
    private boolean initSent;
    private boolean ready;

    private ScheduledFuture<?> reconnectTask;
    private ScheduledFuture<?> handshakeTask;
    private ScheduledFuture<?> heartbeatTask;
    /**
     * Replaced by heartbeat_seconds × 1000 whenever a message carries a valid value.
     */
    private long heartbeatMs = 180000L;
    // 每次建连或断开时递增，用于丢弃过期连接的回调和任务
    private int generation;
    /**
     * Consecutive losses since the last successful init; drives the reconnect backoff.
     */
    private int failures;

    public void configure(JSONObject response, String domain,
            TcpMessageCallback callback) {
        // Tears down any previous connection first, so a failed reconfiguration leaves running
        // false and no socket.
        stop();
        synchronized (lock) {
            enabled = response.optInt("ip_limit_enabled", 0) == 1;
            messageCallback = callback;
            if (!enabled) {
                status("TCP_DISABLED", "未启用 IP 限制，沿用原登录流程");
                return;
            }

            JSONObject tcp = response.optJSONObject("tcp");
            int configuredPort = tcp == null ? 0 : tcp.optInt("port", 0);
            // The TCP host comes from the HTTP domain; only the port is taken from the response.
            String configuredHost = parseDomainHost(domain);
            if (configuredPort < 1 || configuredPort > 65535
                    || configuredHost.isEmpty()) {
                host = "";
                port = 0;
                status("CONFIG_FAILED", "限制已启用但 domain 或 tcp.port 无效");
                // Thrown after the lock's status call, so the caller sees CONFIG_FAILED and must
                // handle the exception.
                throw new IllegalArgumentException(
                        "IP 登录限制 TCP 配置缺失，请联系部署方配置");
            }

            host = configuredHost;
            port = configuredPort;
            appId = BstConfig.APP_ID == null ? "" : BstConfig.APP_ID;
            if (appId.isEmpty()) {
                throw new IllegalArgumentException("TCP init 缺少 app_id");
            }
            heartbeatMs = TcpAction.HEARTBEAT_TIMEOUT > 0L
                    ? TcpAction.HEARTBEAT_TIMEOUT : 180000L;
            // Lets the HTTP init response override the heartbeat interval before the first
            // connection.
            updateIntervalLocked(response, "http_init");
            running = true;
            forced = false;
            failures = 0;
            status("CONFIGURED", "host=" + host + ", port=" + port + ", app_id="
                    + appId + ", heartbeat_ms=" + heartbeatMs);
        }
        // Called outside the lock because it does its own locking and starts a reader thread.
        connectIfNeeded();
    }

    public static String parseDomainHost(String domain) {
        if (domain == null || domain.trim().isEmpty()) {
            return "";
        }
        try {
            String value = domain.trim();
            URI uri = new URI(value.contains("://") ? value : "tcp://" + value);
            String host = uri.getHost();
            // Values with user info, or ones URI cannot split into a host, yield an empty host,
            // which configure rejects.
            if (host == null || uri.getUserInfo() != null) {
                return "";
            }
            // URI keeps an IPv6 literal in brackets; they are stripped so InetSocketAddress gets
            // the bare address.
            return host.startsWith("[") ? host.substring(1, host.length() - 1)
                    : host;
        } catch (Exception ignored) {
            return "";
        }
    }

    public String getServerHost() {
        synchronized (lock) {
            return host;
        }
    }

    public int getServerPort() {
        synchronized (lock) {
            return port;
        }
    }

    public boolean isLimitEnabled() {
        synchronized (lock) {
            return enabled;
        }
    }

    public boolean isRunning() {
        synchronized (lock) {
            return running;
        }
    }

    public boolean isConnected() {
        synchronized (lock) {
            // The socket stays non-null from connect start, but output is set only after connect
            // succeeds, so this means writable.
            return output != null && socket != null && !socket.isClosed();
        }
    }

    public boolean isSessionReady() {
        synchronized (lock) {
            // All four must hold: the init reply succeeded, the socket is writable, and the
            // connected push gave a positive id and a non-empty token.
            return ready && isConnected() && sessionId > 0L
                    && !token.isEmpty();
        }
    }

    public void setMessageCallback(TcpMessageCallback messageCallback) {
        this.messageCallback = messageCallback;
    }

    public void setStatusCallback(TcpStatusCallback statusCallback) {
        this.statusCallback = statusCallback;
    }

    public void onNetworkChanged(String reason) {
        synchronized (lock) {
            if (!enabled || !running || forced || socket == null) {
                return;
            }
            status("NETWORK_CHANGED", reason);
            // Drops the current session and schedules a reconnect; the old token cannot be reused,
            // so HTTP login must be repeated.
            loseConnection(generation, reason + "，需要重新 HTTP 登录", true);
        }
    }

    /**
     * Reconnects with the configuration already stored by configure; it never clears forced.
     */
    public void init(TcpMessageCallback callback) {
        messageCallback = callback;
        synchronized (lock) {
            if (!enabled || host.isEmpty()) {
                status("TCP_DISABLED", "先完成 HTTP 初始化并获取有效 TCP 配置");
                return;
            }
            if (forced) {
                status("FORCED_OFFLINE", "用户显式重新登录才允许连接");
                return;
            }
            running = true;
        }
        connectIfNeeded();
    }

    public void init(String domain, int port, TcpMessageCallback callback) {
        init(domain, port, 10000, callback);
    }

    public void init(String domain, int port, int readyTimeoutMs,
            TcpMessageCallback callback) {
        try {
            synchronized (lock) {
                timeoutMs = readyTimeoutMs > 0 ? readyTimeoutMs : 10000;
            }
            // Builds the same shape as an HTTP init response with the limit switched on, so both
            // paths share configure's checks.
            configure(new JSONObject().put("ip_limit_enabled", 1)
                    .put("tcp", new JSONObject().put("port", port)), domain,
                    callback);
        } catch (JSONException exception) {
            throw new IllegalArgumentException(exception);
        }
    }

    public void ensureReady(TcpReadyCallback callback) {
        synchronized (lock) {
            // With the limit off, or a session already usable, the callback is posted at once
            // without queueing.
            if (!enabled || isSessionReady()) {
                notifyReady(callback, true, "ready");
                return;
            }
            if (host.isEmpty() || port == 0 || appId.isEmpty()) {
                notifyReady(callback, false, "TCP 配置无效，请重新初始化 SDK");
                return;
            }
            // An explicit wait is treated as a user relogin, so it lifts a server-forced offline
            // state.
            forced = false;
            running = true;
            waiting.add(callback);
            // The callback is answered later by completeReadyLocked, after init succeeds or the
            // attempt is lost or stopped.
            status("LOGIN_WAIT_TCP", "等待 connected/init，generation=" + generation);
        }
        connectIfNeeded();
    }

    public JSONObject getSessionParameters() {
        synchronized (lock) {
            JSONObject parameters = new JSONObject();
            try {
                parameters.put("required", enabled)
                        .put("ready", !enabled || isSessionReady())
                        .put("generation", generation);
                // Credentials are only included while the session is usable, and are read under
                // the same lock as the flags.
                if (enabled && isSessionReady()) {
                    parameters.put("tcp_session_id", sessionId)
                            .put("tcp_session_token", token);
                }
            } catch (JSONException exception) {
                BstLog.e(TAG, "凭证快照构建失败", exception);
            }
            return parameters;
        }
    }

    public String appendSessionForm(String form) throws Exception {
        JSONObject parameters = getSessionParameters();
        // Example: with the limit off, a form of a=1 is returned unchanged; with a ready session
        // id 42 it becomes a=1&tcp_session_id=42&tcp_session_token= followed by the URL-encoded
        // token.
        if (!parameters.optBoolean("required")) {
            return form;
        }
        // Throws rather than sending a form without credentials once the limit is on.
        if (!parameters.optBoolean("ready")) {
            throw new IllegalStateException("TCP 连接已失效，请重新登录");
        }
        status("HTTP_SESSION_ATTACHED", "session_id="
                + parameters.optLong("tcp_session_id") + ", generation="
                + parameters.optInt("generation"));
        return form + "&tcp_session_id="
                + parameters.optLong("tcp_session_id") + "&tcp_session_token="
                + URLEncoder.encode(parameters.optString("tcp_session_token"), "UTF-8");
    }

    /**
     * Only reports a status; nothing is sent over the socket.
     */
    public void setHeartbeatUid(String uid) {
        status("IDENTITY_UPDATED", "uid=" + uid + "，绑定以 HTTP 为准");
    }

    public void setHeartbeatRole(GameRoleData roleData) {
        status("ROLE_UPDATED", "role_id=" + (roleData == null ? "" : roleData.getRoleId()));
    }

    public boolean sendAction(String action, TcpSendCallback callback) {
        try {
            return sendMessage(new JSONObject().put("action", action).toString(),
                    callback);
        } catch (JSONException exception) {
            notifySend(callback, false);
            return false;
        }
    }

    public boolean sendMessage(String jsonText) {
        return sendMessage(jsonText, null);
    }

    /**
     * Messages are newline-delimited, so text containing CR or LF is rejected instead of being
     * split into several frames.
     */
    public boolean sendMessage(String jsonText, TcpSendCallback callback) {
        if (jsonText == null) {
            notifySend(callback, false);
            return false;
        }
        String text = jsonText.trim();
        if (text.indexOf('\n') >= 0 || text.indexOf('\r') >= 0) {
            notifySend(callback, false);
            return false;
        }
        return sendMessage((text + "\n").getBytes(UTF_8), callback);
    }

    public boolean sendMessage(byte[] bytes) {
        return sendMessage(bytes, null);
    }

    public boolean sendMessage(byte[] bytes, TcpSendCallback callback) {
        synchronized (lock) {
            // Business data is refused until the handshake has finished, and empty payloads are
            // refused too.
            if (!isSessionReady() || bytes == null || bytes.length == 0) {
                status("SEND_REJECTED", "握手未就绪或数据为空");
                notifySend(callback, false);
                return false;
            }
            // The copy keeps later changes to the caller's array from altering the queued write.
            writeAsync(bytes.clone(), generation, "business", callback);
            return true;
        }
    }

    private void connectIfNeeded() {
        final Socket currentSocket;
        final int generationInUse;
        final String currentHost;
        final int currentPort;
        synchronized (lock) {
            // A non-null socket means an attempt is already in flight or connected, so only one
            // connection exists at a time.
            if (!running || forced || socket != null) {
                return;
            }
            cancel(reconnectTask);
            reconnectTask = null;
            // The new generation invalidates callbacks and tasks left over from earlier sockets.
            generationInUse = ++generation;
            currentSocket = new Socket();
            socket = currentSocket;
            currentHost = host;
            currentPort = port;
            // Each connection starts without credentials; they arrive only through a fresh
            // connected push.
            clearSessionLocked();
            // One deadline covers the TCP connect and both handshake replies; it is cancelled only
            // on a successful init.
            handshakeTask = scheduler.schedule(() -> loseConnection(
                    generationInUse, "TCP 连接/游戏初始化超时", true), timeoutMs,
                    TimeUnit.MILLISECONDS);
            status("CONNECTING", "host=" + host + ", port=" + port
                    + ", generation=" + generationInUse);
        }
        readers.execute(() -> connectAndRead(currentSocket, generationInUse,
                currentHost, currentPort));
    }

    private void connectAndRead(Socket currentSocket, int generationInUse,
            String currentHost, int currentPort) {
        try {
            // Socket setup and the blocking connect run here on a reader thread, outside the lock.
            currentSocket.setKeepAlive(true);
            currentSocket.setTcpNoDelay(true);
            currentSocket.connect(new InetSocketAddress(currentHost, currentPort),
                    timeoutMs);
            synchronized (lock) {
                // If stop or a newer attempt happened during connect, this socket is abandoned and
                // closed by finally.
                if (generationInUse != generation || !running) {
                    return;
                }
                output = currentSocket.getOutputStream();
                status("SOCKET_CONNECTED", "等待 connected，generation="
                        + generationInUse);
            }

            InputStreamReader reader = new InputStreamReader(
                    currentSocket.getInputStream(), UTF_8);
            TcpLineDecoder decoder = new TcpLineDecoder();
            char[] buffer = new char[4096];
            int length;
            while ((length = reader.read(buffer)) != -1) {
                // Each complete message is handled in arrival order; the generation check stops
                // handling once this socket has been replaced or dropped.
                for (String message : decoder.append(buffer, length)) {
                    synchronized (lock) {
                        if (generationInUse != generation) {
                            return;
                        }
                    }
                    handleMessage(message, generationInUse);
                }
            }
            // A clean end of stream counts as a loss and schedules a reconnect.
            loseConnection(generationInUse,
                    "Socket EOF，无退出通知也清空凭证", true);
        } catch (Exception exception) {
            BstLog.e(TAG, "connect/read generation=" + generationInUse,
                    exception);
            // When disconnectLocked closed the socket, the read throws here, but loseConnection
            // ignores it because the generation has already moved on.
            loseConnection(generationInUse, exception.getMessage(), true);
        } finally {
            // Runs on every exit path, including the early returns, so no reader leaves its socket
            // open.
            close(currentSocket);
        }
    }

    private void handleMessage(String message, int generationInUse) {
        try {
            JSONObject object = new JSONObject(message);
            String action = object.optString("action");
            synchronized (lock) {
                if (generationInUse != generation) {
                    return;
                }
                status("RECEIVE", "action=" + action + ", status="
                        + object.optString("status", "push") + ", generation="
                        + generationInUse + ", msg="
                        + object.optString("msg"));

                if ("exit".equals(action)) {
                    // A server exit sets forced and clears running, which suppresses any reconnect
                    // until the user logs in again.
                    forced = true;
                    running = false;
                    disconnectLocked("强制下线：" + object.optString("msg"));
                    completeReadyLocked(false,
                            object.optString("msg", "服务端强制下线"));
                    status("FORCED_OFFLINE", object.optString("msg"));
                    // disconnectLocked has already bumped generation, so the current value is
                    // passed so the exit message still reaches the callback.
                    dispatchMessage(message, generation);
                    return;
                }

                // Any message may carry heartbeat_seconds; the result decides whether the timer is
                // rescheduled.
                boolean intervalChanged = updateIntervalLocked(object, action);
                if ("connected".equals(action)) {
                    if (initSent) {
                        status("PROTOCOL_IGNORED", "重复 connected");
                        return;
                    }
                    long receivedSessionId = object.optLong("session_id", 0L);
                    String receivedToken = object.optString("session_token", "");
                    if (object.optInt("status") != 1 || receivedSessionId <= 0L
                            || receivedToken.isEmpty()) {
                        // A rejected or incomplete connected push drops the session without
                        // scheduling a reconnect.
                        loseConnection(generationInUse, "connected 缺少有效凭证", false);
                        return;
                    }
                    sessionId = receivedSessionId;
                    token = receivedToken;
                    initSent = true;
                    status("SESSION_RECEIVED", "session_id=" + receivedSessionId
                            + ", token_length=" + receivedToken.length());
                    // The init request is built here and queued on the writer thread, so its write
                    // happens outside the lock.
                    writeAsync((new JSONObject().put("action", "init")
                            .put("app_id", appId) + "\n").getBytes(UTF_8),
                            generationInUse, "init", null);
                } else if ("init".equals(action)) {
                    // An init reply counts only after this connection sent init and only once.
                    if (!initSent || ready) {
                        status("PROTOCOL_IGNORED", "非预期 init 响应");
                        return;
                    }
                    if (object.optInt("status") != 1) {
                        loseConnection(generationInUse,
                                object.optString("msg", "TCP 游戏初始化失败"), false);
                        return;
                    }
                    ready = true;
                    // Resetting failures makes the next loss start its backoff from one second
                    // again.
                    failures = 0;
                    cancel(handshakeTask);
                    handshakeTask = null;
                    // One ping goes out right after init, then the timer sends one every
                    // heartbeatMs.
                    pingLocked(generationInUse, "init_success");
                    resetHeartbeatLocked(generationInUse);
                    status("SESSION_READY", "session_id=" + sessionId
                            + ", generation=" + generationInUse);
                    completeReadyLocked(true, "TCP 游戏初始化成功");
                } else if ("ping".equals(action) && object.optInt("status") != 1) {
                    loseConnection(generationInUse,
                            object.optString("msg", "心跳会话失效"), true);
                    return;
                } else if (ready && (intervalChanged
                        || "heartbeat_config".equals(action))) {
                    resetHeartbeatLocked(generationInUse);
                }

                // A heartbeat_config push also triggers an immediate ping once the session is
                // ready.
                if ("heartbeat_config".equals(action) && ready) {
                    pingLocked(generationInUse, "heartbeat_config");
                }
                dispatchMessage(message, generationInUse);
            }
        } catch (JSONException exception) {
            status("PROTOCOL_ERROR", "非法 JSON，generation="
                    + generationInUse + ", length=" + message.length());
        }
    }

    private boolean updateIntervalLocked(JSONObject object, String source) {
        if (!object.has("heartbeat_seconds")) {
            return false;
        }
        long seconds = object.optLong("heartbeat_seconds", 0L);
        // Non-positive values are rejected, and so are values whose milliseconds would overflow a
        // long. Example: 30 becomes 30000, and changed is true if the old interval differed.
        if (seconds <= 0L || seconds > Long.MAX_VALUE / 1000L) {
            status("HEARTBEAT_CONFIG_INVALID", "source=" + source
                    + ", seconds=" + seconds);
            return false;
        }
        boolean changed = heartbeatMs != seconds * 1000L;
        heartbeatMs = seconds * 1000L;
        status("HEARTBEAT_CONFIG", "source=" + source + ", interval_ms="
                + heartbeatMs + ", changed=" + changed);
        return changed;
    }

    private void resetHeartbeatLocked(int generationInUse) {
        cancel(heartbeatTask);
        // The task checks generation and readiness each run, so a timer left from an old session
        // sends nothing.
        heartbeatTask = scheduler.scheduleWithFixedDelay(() -> {
            synchronized (lock) {
                if (generationInUse == generation && isSessionReady()) {
                    pingLocked(generationInUse, "timer");
                }
            }
        }, heartbeatMs, heartbeatMs, TimeUnit.MILLISECONDS);
        status("HEARTBEAT_SCHEDULED", "interval_ms=" + heartbeatMs
                + ", generation=" + generationInUse);
    }

    private void pingLocked(int generationInUse, String reason) {
        status("PING_SEND", "reason=" + reason + ", session_id=" + sessionId
                + ", generation=" + generationInUse);
        writeAsync("{\"action\":\"ping\"}\n".getBytes(UTF_8),
                generationInUse, "ping", null);
    }

    /**
     * The output stream is read under the lock but written outside it, so slow network I/O never
     * blocks the other threads.
     */
    private void writeAsync(byte[] bytes, int generationInUse, String action,
            TcpSendCallback callback) {
        writer.execute(() -> {
            OutputStream currentOutput;
            synchronized (lock) {
                // Writes queued for a connection that has since been dropped, replaced or stopped
                // fail without touching the new socket.
                if (generationInUse != generation || output == null || !running) {
                    notifySend(callback, false);
                    return;
                }
                currentOutput = output;
            }
            try {
                currentOutput.write(bytes);
                currentOutput.flush();
                status("SEND_SUCCESS", "action=" + action + ", bytes="
                        + bytes.length + ", generation=" + generationInUse);
                synchronized (lock) {
                    // Success is reported only if the session did not change while the bytes were
                    // being written.
                    notifySend(callback, generationInUse == generation);
                }
            } catch (IOException exception) {
                status("SEND_FAILED", "action=" + action + ", error="
                        + exception.getMessage());
                notifySend(callback, false);
                // A failed write drops the connection and schedules a reconnect.
                loseConnection(generationInUse, "Socket 写入失败", true);
            }
        });
    }

    private void loseConnection(int generationInUse, String reason,
            boolean reconnect) {
        synchronized (lock) {
            // Only the first loss report for a generation acts; later ones from the same socket's
            // threads are ignored.
            if (generationInUse != generation) {
                return;
            }
            disconnectLocked(reason);
            completeReadyLocked(false, reason == null ? "TCP 连接失败" : reason);
            if (reconnect && running && !forced) {
                // Backoff doubles per consecutive failure and is capped at 30000 ms: failures 0
                // gives 1000, 3 gives 8000, and 5 or more give 32000 capped to 30000.
                long delay = Math.min(30000L, 1000L << Math.min(failures++, 5));
                // Captured after disconnectLocked has bumped generation, so any newer connect or
                // stop cancels this reconnect.
                int nextGeneration = generation;
                reconnectTask = scheduler.schedule(() -> {
                    synchronized (lock) {
                        if (generation != nextGeneration) {
                            return;
                        }
                    }
                    connectIfNeeded();
                }, delay, TimeUnit.MILLISECONDS);
                status("RECONNECT_SCHEDULED", "delay_ms=" + delay
                        + "，重新握手后需重新 HTTP 登录/角色绑定");
            }
        }
    }

    private void disconnectLocked(String reason) {
        // Decides whether the status says an established session was lost or only a connection
        // attempt failed.
        boolean hadSession = ready || sessionId > 0L;
        long oldSessionId = sessionId;
        // Bumping generation first makes every outstanding reader, write, timer and posted
        // callback treat this connection as stale.
        generation++;
        cancel(heartbeatTask);
        heartbeatTask = null;
        cancel(handshakeTask);
        handshakeTask = null;
        cancel(reconnectTask);
        reconnectTask = null;
        clearSessionLocked();
        output = null;
        // Closing the socket unblocks the reader thread's pending read.
        close(socket);
        socket = null;
        status(hadSession ? "SESSION_LOST" : "CONNECT_FAILED",
                "old_session_id=" + oldSessionId + ", reason=" + reason);
    }

    private void clearSessionLocked() {
        ready = false;
        initSent = false;
        sessionId = 0L;
        token = "";
    }

    public void stop() {
        synchronized (lock) {
            running = false;
            disconnectLocked("stop");
            // Waiting ensureReady callers are failed instead of being left pending.
            completeReadyLocked(false, "TCP 已停止");
        }
        status("STOPPED", "Socket、凭证、心跳和重连已清理");
    }

    private static void cancel(ScheduledFuture<?> task) {
        if (task != null) {
            // Passing false lets a task that is already running finish; the tasks check generation
            // themselves.
            task.cancel(false);
        }
    }

    private static void close(Socket currentSocket) {
        if (currentSocket != null) {
            try {
                currentSocket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void completeReadyLocked(boolean success, String message) {
        // Copying and clearing first means callbacks queued while these are notified wait for the
        // next outcome.
        List<TcpReadyCallback> callbacks = new ArrayList<>(waiting);
        waiting.clear();
        for (TcpReadyCallback callback : callbacks) {
            notifyReady(callback, success, message);
        }
    }

    private void notifyReady(TcpReadyCallback callback, boolean success,
            String message) {
        final int expectedGeneration;
        synchronized (lock) {
            expectedGeneration = generation;
        }
        if (callback != null) {
            mainHandler.post(() -> {
                final boolean finalSuccess;
                synchronized (lock) {
                    // Success is re-checked on the main thread: it stands only if the limit is
                    // off, or the same generation is still ready when the callback runs.
                    finalSuccess = success && (!enabled
                            || generation == expectedGeneration && isSessionReady());
                }
                // A success that went stale while the post was pending is turned into a failure
                // with a relogin message.
                callback.onReady(finalSuccess, !finalSuccess && success
                        ? "TCP 会话在等待期间已变化，请重新登录" : message);
            });
        }
    }

    private void dispatchMessage(String message, int generationInUse) {
        TcpMessageCallback callback = messageCallback;
        mainHandler.post(() -> {
            synchronized (lock) {
                // Messages are dropped if the connection changed or the callback was replaced
                // before the main thread ran this.
                if (generationInUse != generation
                        || callback != messageCallback) {
                    return;
                }
            }
            if (callback != null) {
                callback.onMessage(message);
            }
        });
    }

    private void notifySend(TcpSendCallback callback, boolean success) {
        if (callback != null) {
            mainHandler.post(() -> callback.onResult(success));
        }
    }

    private void status(String stateName, String detail) {
        // Every state is logged at once, and the listener then hears it on the main thread.
        BstLog.i(TAG, "state=" + stateName + ", " + detail);
        TcpStatusCallback callback = statusCallback;
        if (callback != null) {
            mainHandler.post(() -> {
                // Skips delivery if a different listener was set after this post was queued.
                if (callback == statusCallback) {
                    callback.onStatus(stateName, detail);
                }
            });
        }
    }
}

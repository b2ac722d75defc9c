/*
 * Puts SpringUtils, a LogResolveService that queues each entry and an ILogicServiceProxy backed by
 * logic into a Spring context, refreshes it, and only then starts nine ports on free loopback
 * ports shared by all tests. Tests pace themselves on the log queue: send clears it, writes, and
 * waits for the entry that marks the logic's run, so each write reaches the server on its own. The
 * logic switches on the port's logic name, so the echo, count and later ports behave differently.
 */
package com.af.v4.system.common.socket;

import static com.af.v4.system.common.socket.enums.CodecType.BASE64;
import static com.af.v4.system.common.socket.enums.CodecType.HEX;
import static com.af.v4.system.common.socket.enums.CodecType.HEX_BASE64;
import static com.af.v4.system.common.socket.enums.CodecType.STRING;
import static com.af.v4.system.common.socket.enums.SocketType.TCP;
import static com.af.v4.system.common.socket.enums.SocketType.UDP;
import static org.junit.jupiter.api.Assertions.*;

import com.af.v4.system.common.core.exception.LogicException;
import com.af.v4.system.common.core.proxy.logic.ILogicServiceProxy;
import com.af.v4.system.common.core.utils.SpringUtils;
import com.af.v4.system.common.log.service.LogResolveService;
import com.af.v4.system.common.socket.config.SocketConfigItem;
import com.af.v4.system.common.socket.core.client.ClientManager;
import com.af.v4.system.common.socket.enums.CodecType;
import com.af.v4.system.common.socket.enums.SocketType;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Policy;

import io.netty.channel.ChannelId;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;

/**
 * Starts real ports on loopback with the beans an application would hand in, and talks to them
 * with plain sockets.
 */
class SocketServerManagerTest {

    /**
     * Calling getLast() right after port() reaches the item just added, so the charset and idle
     * time set in start apply only to the echo and idle ports.
     */
    private static final List<SocketConfigItem> ITEMS = new ArrayList<>();

    /** title, operParams and error of each operation log entry */
    private static final BlockingQueue<Object[]> LOGS = new LinkedBlockingQueue<>();

    private static final AtomicReference<ChannelId> CHANNEL = new AtomicReference<>();

    private static int echo, hexIn, hexOut, base64, hexBase64, udp, count, later, idle;

    @BeforeAll
    static void start() throws Exception {
        GenericApplicationContext context = new GenericApplicationContext();
        // SpringUtils gets the context through ApplicationContextAware during refresh, so its
        // static lookups work only after the refresh below.
        context.registerBean(SpringUtils.class);
        // Overrides the logger-writing resolveLog so that each entry lands in LOGS.
        context.registerBean(LogResolveService.class, () -> new LogResolveService() {
            @Override
            public void resolveLog(String className, String methodName, String businessType, String title,
                                   String operatorType, String operParams, long costTime, Throwable e) {
                LOGS.add(new Object[]{title, operParams, e});
            }
        });
        context.registerBean(ILogicServiceProxy.class, () -> SocketServerManagerTest::logic);
        context.refresh();
        echo = port(TCP, "echo", STRING, STRING);
        // Sets GBK for the first echo port only; each of the two test characters takes two bytes
        // in that charset.
        ITEMS.getLast().setCharset("GBK");
        hexIn = port(TCP, "echo", HEX, STRING);
        hexOut = port(TCP, "echo", STRING, HEX);
        base64 = port(TCP, "echo", STRING, BASE64);
        hexBase64 = port(TCP, "echo", STRING, HEX_BASE64);
        udp = port(UDP, "echo", STRING, STRING);
        count = port(TCP, "count", STRING, STRING);
        later = port(TCP, "later", STRING, STRING);
        idle = port(TCP, "echo", STRING, STRING);
        // Makes one second of silence close this port's connections, while all other ports keep 0.
        ITEMS.getLast().setIdleTime(1);
        SocketServerManager.start(ITEMS);
    }

    private static Object logic(String logicName, JSONObject params) {
        String value = params.getString("value");
        switch (logicName) {
            case "count" -> {
                // The first call on a connection finds no Integer and gives 1, and later calls on
                // the same connection give 2, 3 and so on.
                int number = ClientManager.getGlobalParams("count") instanceof Integer last ? last + 1 : 1;
                ClientManager.setGlobalParams("count", number);
                return value + "#" + number;
            }
            case "later" -> {
                // Records the channel of the connection being served, for the delayed-send test.
                CHANNEL.set(ClientManager.getChannelData().channel().id());
                // Returning null writes nothing now; the value follows 300 ms later.
                ClientManager.delayedSend(value, 300);
                return null;
            }
            default -> {
                if (value.equals("fail")) {
                    throw new LogicException("fail");
                }
                // The text "null" gives a null result, which writes no reply.
                return value.equals("null") ? null : value;
            }
        }
    }

    @Test
    void tcpMessageIsDecodedInThePortCharsetAnsweredAndLogged() throws Exception {
        try (Socket socket = connect(echo)) {
            // send waits for the logic's log entry, and the four-byte reply is the two characters
            // in GBK.
            Object[] log = send(socket, "你好".getBytes("GBK"));
            assertArrayEquals("你好".getBytes("GBK"), socket.getInputStream().readNBytes(4));
            assertEquals("Socket调用Logic：echo", log[0]);
            JSONObject params = new JSONObject((String) log[1]);
            assertEquals("你好", params.get("value"));
            // The server reports the client's address in InetSocketAddress's "/host:port" form.
            assertEquals("/127.0.0.1:" + socket.getLocalPort(), params.get("address"));
            assertNull(log[2]);
        }
    }

    @Test
    void hexDecodingAndReplyEncodings() throws Exception {
        byte[] raw = {1, 2, -1};
        // HEX decoding turns the bytes 01 02 ff into "0102ff", which is echoed as six text bytes.
        assertEquals("0102ff", new String(exchange(hexIn, raw, 6)));
        // HEX encoding parses the reply text back into the three bytes.
        assertArrayEquals(raw, exchange(hexOut, "0102ff".getBytes(), 3));
        // The reply text "AQL/" is base64-decoded to 01 02 ff.
        assertArrayEquals(raw, exchange(base64, "AQL/".getBytes(), 3));
        // HEX_BASE64 hex-decodes the reply text and then base64-decodes the result, giving the
        // same three bytes.
        assertArrayEquals(raw, exchange(hexBase64, "41514c2f".getBytes(), 3));
    }

    @Test
    void nullOkAnd6f6bWriteNothing() throws Exception {
        try (Socket socket = connect(echo)) {
            for (String silent : List.of("null", "ok", "6f6b", "hi")) {
                send(socket, silent.getBytes());
            }
            // Every send waits for the logic to run, so any reply to the first three texts would
            // be read here instead of "hi".
            assertEquals("hi", read(socket, 2));
        }
    }

    @Test
    void udpRepliesGoToEachSender() throws Exception {
        // The two sockets have distinct local ports and send in turn, and each reply must reach
        // its own sender.
        try (DatagramSocket first = datagramSocket(); DatagramSocket second = datagramSocket()) {
            first.send(packet("first"));
            second.send(packet("second"));
            // If both replies went to the latest sender, this receive would time out after 5 s.
            assertEquals("first", receive(first));
            assertEquals("second", receive(second));
        }
    }

    /**
     * The registry's ten-minute expiry is cut to 300 ms, and the connection is used more often
     * than that for longer than that.
     */
    @Test
    @SuppressWarnings("unchecked")
    void globalParamsArePerConnectionAndKeptWhileInUse() throws Exception {
        Field field = ClientManager.class.getDeclaredField("clientChannels");
        field.setAccessible(true);
        Policy<Object, Object> policy = ((Cache<Object, Object>) field.get(null)).policy();
        // Takes the expire-after-access policy, or else expire-after-write; the test fails if the
        // cache has neither.
        Policy.FixedExpiration<Object, Object> expiry = policy.expireAfterAccess().or(policy::expireAfterWrite).orElseThrow();
        Duration expiresAfter = expiry.getExpiresAfter();
        // Each round sleeps 150 ms, which is under the 300 ms limit, while the three rounds
        // together outlast it, so "a#3" shows the entry survived because it was used.
        expiry.setExpiresAfter(Duration.ofMillis(300));
        try (Socket socket = connect(count)) {
            for (int i = 1; i <= 3; i++) {
                Thread.sleep(150);
                send(socket, "a".getBytes());
                assertEquals("a#" + i, read(socket, 3));
            }
        } finally {
            // Restored in finally so that later tests keep the original expiry even after a failed
            // assertion.
            expiry.setExpiresAfter(expiresAfter);
        }
        // A new connection starts again at 1, which shows the count belongs to the connection.
        assertEquals("c#1", new String(exchange(count, "c".getBytes(), 3)));
    }

    @Test
    void delayedAndByIdSendsReachTheConnectionUntilItCloses() throws Exception {
        ChannelId channelId;
        try (Socket socket = connect(later)) {
            long begin = System.nanoTime();
            // By the time send returns, the logic has stored the channel id.
            send(socket, "x".getBytes());
            channelId = CHANNEL.get();
            assertTrue(ClientManager.isExistChannel(channelId));
            // Sent by id before the 300 ms delayed value, so the reply reads "byId" followed by
            // "x".
            ClientManager.send(channelId.asLongText(), "byId");
            assertEquals("byIdx", read(socket, 5));
            assertTrue(System.nanoTime() - begin >= TimeUnit.MILLISECONDS.toNanos(300));
        }
        // Polls for up to 100 × 20 ms, about 2 s, for the closed channel to leave the registry.
        for (int i = 0; i < 100 && ClientManager.isExistChannel(channelId); i++) {
            Thread.sleep(20);
        }
        assertFalse(ClientManager.isExistChannel(channelId));
    }

    @Test
    void logicErrorIsLoggedAndClosesTcpButNotUdp() throws Exception {
        try (Socket socket = connect(echo)) {
            // Element 2 of the log entry is the thrown error, and the read then returns -1 because
            // the server closed the connection.
            assertInstanceOf(LogicException.class, send(socket, "fail".getBytes())[2]);
            assertEquals(-1, socket.getInputStream().read());
        }
        try (DatagramSocket socket = datagramSocket()) {
            // The failing datagram gets no reply, so the first datagram this socket receives is
            // the answer to "again".
            socket.send(packet("fail"));
            socket.send(packet("again"));
            assertEquals("again", receive(socket));
        }
    }

    @Test
    void silentTcpConnectionIsClosedAfterIdleTime() throws Exception {
        try (Socket socket = connect(idle)) {
            // With idleTime 1, the server closes the connection after one second, well inside the
            // 5 s read timeout.
            assertEquals(-1, socket.getInputStream().read());
        }
    }

    private static int port(SocketType type, String logicName, CodecType decodeType, CodecType encodeType) throws Exception {
        SocketConfigItem item = new SocketConfigItem();
        // Binding port 0 asks the system for a free port, and the socket is closed again so
        // SocketServerManager can bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            item.setPort(free.getLocalPort());
        }
        item.setType(type);
        item.setLogicName(logicName);
        item.setDecodeType(decodeType);
        item.setEncodeType(encodeType);
        ITEMS.add(item);
        return item.getPort();
    }

    private static Socket connect(int port) throws Exception {
        Socket socket = new Socket("127.0.0.1", port);
        // Makes a missing reply fail with SocketTimeoutException after 5 s instead of hanging.
        socket.setSoTimeout(5000);
        return socket;
    }

    /**
     * Writes the bytes and waits until the logic has run, so the next write is read on its own.
     */
    private static Object[] send(Socket socket, byte[] data) throws Exception {
        // Drops the entries of earlier writes so that poll returns this write's entry.
        LOGS.clear();
        socket.getOutputStream().write(data);
        return LOGS.poll(5, TimeUnit.SECONDS);
    }

    private static String read(Socket socket, int length) throws Exception {
        return new String(socket.getInputStream().readNBytes(length));
    }

    private static byte[] exchange(int port, byte[] data, int length) throws Exception {
        try (Socket socket = connect(port)) {
            send(socket, data);
            return socket.getInputStream().readNBytes(length);
        }
    }

    private static DatagramSocket datagramSocket() throws Exception {
        DatagramSocket socket = new DatagramSocket();
        socket.setSoTimeout(5000);
        return socket;
    }

    private static DatagramPacket packet(String text) {
        // text.length() equals the byte count because every text sent here is ASCII.
        return new DatagramPacket(text.getBytes(), text.length(), InetAddress.getLoopbackAddress(), udp);
    }

    private static String receive(DatagramSocket socket) throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[64], 64);
        socket.receive(packet);
        return new String(packet.getData(), 0, packet.getLength());
    }
}

package com.demo.base_core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.demo.base_core.tcp.TcpServer;
import com.sun.net.httpserver.HttpServer;

import host.HostCase;
import host.PhotoBackend;
import host.Printer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTextToSpeech;

public class MainSystemServiceTest extends HostCase {
    private static final String PRINTER = "00:11:22:33:44:55";

    /** The camera box: a TCP client of the service's server. */
    private static class Camera implements AutoCloseable {
        final Socket socket;
        final BufferedReader in;
        final PrintWriter out;

        Camera(int port) throws Exception {
            socket = new Socket("127.0.0.1", port);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
        }

        void send(String line) {
            out.println(line);
        }

        @Override
        public void close() throws Exception {
            socket.close();
        }
    }

    private boolean reachedJs(String type, String content) {
        for (Object answer : answers("TCPServerModule.startServer")) {
            if (answer instanceof JSONObject && type.equals(((JSONObject) answer).getString("type"))
                    && ((JSONObject) answer).getString("content").startsWith(content)) return true;
        }
        return false;
    }

    @Test
    public void startRunsInTheForegroundWithLocksSpeechAndTheTcpServer() throws Exception {
        startServer("\"tok-1\"");
        MainSystemService service = (MainSystemService) host.service(MainSystemService.class);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(service, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getContext());
        assertTrue(TcpServer.getInstance().isRunning);
    }

    @Test
    public void cameraBoxIsGreetedAndItsMessagesAreStoredAndSpoken() throws Exception {
        int port = startServer("\"tok-1\"");
        try (Camera camera = new Camera(port)) {
            assertEquals("{\"type\": \"get_camera_info\"}", camera.in.readLine());
            assertEquals("{\"type\": \"set_file_list_type\",\"list_type\": \"host+path+name\"}", camera.in.readLine());
            await("Connected reaches JS", () -> reachedJs("tcp_system", "Connected: 127.0.0.1"));

            camera.send("{\"type\":\"camera_info_response\",\"success\":true,\"data\":{\"model\":\"EOS R6 (WiFi)\",\"connected\":true}}");
            camera.send("{\"type\":\"usb-connect\",\"message\":\"true\"}");
            camera.send("{\"type\":\"usb-connect\",\"message\":\"false\"}");
            camera.send("{\"type\":\"error\",\"message\":\"Camera connection read failed\"}");
            camera.send("{\"type\":\"connect\"}");
            await("handshake spoken", () -> spoke("设备已经连接"));
            assertTrue(spoke("USB开启") && spoke("USB关闭") && spoke("USB未连接"));
            host.call("TCPServerModule", "getLocalDataKey", "");
            assertEquals("EOS R6 (WiFi)", lastAnswer("TCPServerModule.getLocalDataKey"));
        }
        await("disconnect spoken", () -> spoke("设备已断开"));
    }

    @Test
    public void cameraMessagesAreForwardedToTheSavedDevice() throws Exception {
        try (ServerSocket device = new ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"))) {
            host.call("TCPServerModule", "saveDeviceConfig",
                    "[{\"ip\":\"127.0.0.1\",\"port\":" + device.getLocalPort() + ",\"isCheck\":true}]");
            int port = startServer("\"tok-1\"");
            try (Camera camera = new Camera(port)) {
                Future<String> forwarded = Executors.newSingleThreadExecutor().submit(() -> {
                    try (Socket from = device.accept()) {
                        return new BufferedReader(new InputStreamReader(from.getInputStream(), StandardCharsets.UTF_8)).readLine();
                    }
                });
                camera.send("{\"type\":\"heartbeat\"}");
                await("forwarded", forwarded::isDone);
                assertEquals("{\"type\":\"heartbeat\"}", forwarded.get());
            }
        }
    }

    private void saveReceiptSettings() throws Exception {
        host.call("TCPServerModule", "saveLocalData", "[{\"key\":\"userInfo\",\"data\":{\"id\":\"u-7\",\"price\":\"10\","
                + "\"price8\":\"8\",\"price24\":\"24\",\"price_week\":\"70\"}}]");
        host.call("TCPServerModule", "saveLocalData", "[{\"key\":\"printerInfo\",\"data\":{\"is_device\":1,"
                + "\"is_mobile\":1,\"is_message\":1,\"photographer\":\"13800000000\",\"message\":\"谢谢\"}}]");
    }

    /** Serves the photos as the camera box does, at /a.jpg, /b.jpg and so on. */
    private static HttpServer photos(byte[]... contents) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = contents[exchange.getRequestURI().getPath().charAt(1) - 'a'];
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static String newFiles(HttpServer photos, String... names) {
        StringBuilder files = new StringBuilder();
        for (String name : names) {
            if (files.length() > 0) files.append(',');
            files.append("{\"host+path+name\":\"http://127.0.0.1:").append(photos.getAddress().getPort())
                    .append('/').append(name).append("\"}");
        }
        return "{\"type\":\"new_files\",\"count\":1,\"files_count\":" + names.length + ",\"files\":[" + files + "]}";
    }

    @Test
    public void newPhotosAreUploadedMadeIntoAnAlbumAndItsReceiptPrinted() throws Exception {
        PhotoBackend backend = PhotoBackend.start();
        byte[] a = new byte[3000];
        byte[] b = new byte[5000];
        new Random(1).nextBytes(a);
        new Random(2).nextBytes(b);
        HttpServer photos = photos(a, b);
        saveReceiptSettings();
        permit(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        host.printer.add(PRINTER, "GP-58", true, Printer.IMAGING);
        host.call("BluetoothModule", "connect", "[{\"mac\":\"" + PRINTER + "\"}]");
        await("printer connected", () -> lastAnswer("BluetoothModule.connect") != null);

        int port = startServer("\"tok-1\"");
        try (Camera camera = new Camera(port)) {
            camera.send("{\"type\":\"camera_info_response\",\"success\":true,\"data\":{\"model\":\"EOS R6 (WiFi)\",\"connected\":true}}");
            camera.send(newFiles(photos, "a.jpg", "b.jpg"));
            await("synced", () -> spoke("同步完成，共处理2个文件"));
            await("receipt", () -> new String(host.printer.received(), StandardCharsets.ISO_8859_1).contains("\u001bd\u0005"));
        } finally {
            photos.stop(0);
        }
        JSONObject album = backend.albums.get(Collections.max(backend.albums.keySet()));
        assertEquals(2, album.getIntValue("num"));
        java.util.List<String> uploaded = album.getJSONArray("photos").toJavaList(String.class);
        java.util.List<byte[]> stored = new java.util.ArrayList<>();
        for (String uri : uploaded) stored.add(backend.files.get(uri.substring(uri.lastIndexOf('/') + 1)));
        stored.sort(java.util.Comparator.comparingInt(photo -> photo.length));
        assertArrayEquals(a, stored.get(0));
        assertArrayEquals(b, stored.get(1));

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar expires = Calendar.getInstance();
        expires.setTime(format.parse(album.getString("create_time")));
        expires.add(Calendar.DAY_OF_YEAR, 30);
        String receipt = new String(host.printer.received(), Charset.forName("GBK"));
        assertTrue(receipt, receipt.contains("时间：" + album.getString("create_time") + "\n序列号：" + album.getString("serial")
                + "\n数量：2\n过期时间：" + format.format(expires.getTime()) + "\n型号：EOS R6\n电话号码：13800000000\n留言：谢谢\n摄影师ID：u-7\n"));
        assertTrue(receipt.contains("1P0" + album.getString("code_url") + "\u001d(k"));
    }

    @Test
    public void aFailedDownloadAndUnsavedPrinterSettingsStillMakeTheAlbum() throws Exception {
        PhotoBackend backend = PhotoBackend.start();
        HttpServer photos = photos(new byte[]{1, 2, 3});
        int port = startServer("\"tok-1\"");
        try (Camera camera = new Camera(port)) {
            // b.jpg is not served: its download fails.
            camera.send(newFiles(photos, "a.jpg", "b.jpg"));
            await("synced", () -> spoke("同步完成，共处理2个文件"));
        } finally {
            photos.stop(0);
        }
        await("album", () -> !backend.albums.isEmpty()
                && backend.albums.get(Collections.max(backend.albums.keySet())).getIntValue("num") == 1);
    }

    @Test
    public void anEmptyAlbumAnswerStillAsksForTheAlbum() throws Exception {
        PhotoBackend backend = PhotoBackend.start();
        HttpServer photos = photos(new byte[]{1, 2, 3});
        saveReceiptSettings();
        int port = startServer("\"tok-1\"");
        backend.emptyAlbumAnswers = true;
        try (Camera camera = new Camera(port)) {
            camera.send(newFiles(photos, "a.jpg"));
            await("album asked", () -> ShadowLog.getLogsForTag("MainSystemService").stream()
                    .anyMatch(log -> log.msg.startsWith("获取相册详情")));
        } finally {
            backend.emptyAlbumAnswers = false;
            photos.stop(0);
        }
    }

    @Test
    public void withoutATokenTheAlbumIsRefusedAndJsIsLoggedOut() throws Exception {
        PhotoBackend backend = PhotoBackend.start();
        int albums = backend.albums.size();
        HttpServer photos = photos(new byte[]{1, 2, 3});
        saveReceiptSettings();
        int port = startServer("null");
        try (Camera camera = new Camera(port)) {
            camera.send(newFiles(photos, "a.jpg"));
            await("logged out", () -> reachedJs("LOGOUT_EVENT", "登录已失效"));
        } finally {
            photos.stop(0);
        }
        assertEquals(albums, backend.albums.size());
    }

    @Test
    public void printerConnectAndDropAreSpoken() throws Exception {
        startServer("\"tok-1\"");
        permit(Manifest.permission.BLUETOOTH_CONNECT);
        host.printer.add(PRINTER, "GP-58", true, Printer.IMAGING);
        host.call("BluetoothModule", "connect", "[{\"mac\":\"" + PRINTER + "\"}]");
        await("connect spoken", () -> spoke("打印机已连接"));

        host.printer.powerOff(host.activity, PRINTER);
        host.idle();
        assertTrue(spoke("打印机连接已断开"));
        host.call("BluetoothModule", "getConnectStatus", "");
        assertFalse(((JSONObject) lastAnswer("BluetoothModule.getConnectStatus")).getBooleanValue("isConnected"));
    }

    @Test
    public void incomePushIntentIsLogged() throws Exception {
        RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), MainSystemService.class)
                .putExtra("port", freePort()).putExtra("push_action", "INCOME_NOTIFY").putExtra("extra_data", "88.00"));
        host.idle();
        assertEquals(1, ShadowLog.getLogsForTag("WalletPush").size());
        assertTrue(ShadowLog.getLogsForTag("MainSystemService").stream().anyMatch(log -> log.msg.endsWith("88.00")));
    }

    @Test
    public void tcpServerReportsSendsToAllAndStops() throws Exception {
        int port = startServer("\"tok-1\"");
        TcpServer server = TcpServer.getInstance();
        try (Camera camera = new Camera(port)) {
            camera.in.readLine();
            camera.in.readLine();
            await("client counted", () -> server.clients.size() == 1);
            assertEquals("RUNNING (Connections: 1)", server.getServerStatusLabel());
            assertEquals(Collections.singletonList("127.0.0.1:" + camera.socket.getLocalPort()), server.getConnectedClientsInfo());
            server.sendToAll("{\"type\":\"ping\"}");
            assertEquals("{\"type\":\"ping\"}", camera.in.readLine());

            server.stop();
            assertEquals("STOPPED", server.getServerStatusLabel());
            assertEquals(null, camera.in.readLine());
        }
    }

    @Test
    public void tcpServerOnABusyPortReportsStopped() throws Exception {
        try (ServerSocket busy = new ServerSocket(0)) {
            permit(Manifest.permission.POST_NOTIFICATIONS);
            host.call("TCPServerModule", "startServer", "[" + busy.getLocalPort() + ", \"tok-1\"]");
            await("stopped", () -> TcpServer.STATUS_STOPPED.equals(TcpServer.getInstance().getServerStatusLabel()));
        }
    }
}

/*
 * Drives TCPServerModule and TestModule the way the uni-app host would, through HostCase: each
 * call names a module and a method and passes the arguments as a JSON array. Each answer a module
 * gives its callback is printed as a line, which answers and lastAnswer parse back. The tests
 * check several things: starting the server needs the notification permission and starts
 * MainSystemService, and EventBus events reach the start callback. Client counts, device config
 * and local data round-trip. The gateway, version and toast methods give their expected results.
 * Every test starts from a fresh host.
 */
package com.example.tcpservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;

import com.alibaba.fastjson.JSONObject;
import com.demo.base_core.MainSystemService;
import com.demo.base_core.event.MessageEvent;
import com.demo.base_core.tcp.TcpServer;

import host.HostCase;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class TCPServerModuleTest extends HostCase {

    @Test
    public void startServerNeedsTheNotificationPermission() throws Exception {
        // No permit call comes first, so POST_NOTIFICATIONS is not granted. The port and token are
        // spliced into a JSON array, and Host adds the printing callback as the last argument.
        host.call("TCPServerModule", "startServer", "[" + freePort() + ", \"tok-1\"]");
        // The refusal is a bare string, and host.service stays null because no start of
        // MainSystemService reached the host.
        assertEquals("fail: 请先授予通知权限", lastAnswer("TCPServerModule.startServer"));
        assertEquals(null, host.service(MainSystemService.class));
    }

    @Test
    public void startServerStartsTheServiceAndForwardsEveryEvent() throws Exception {
        permit(Manifest.permission.POST_NOTIFICATIONS);
        int port = freePort();
        host.call("TCPServerModule", "startServer", "[" + port + ", \"tok-1\"]");
        List<Object> init = answers("TCPServerModule.startServer");
        // Once permitted, the one start call answers twice on the same callback: first with code
        // 200, then with a message.
        assertEquals(2, init.size());
        assertEquals(200, ((JSONObject) init.get(0)).getIntValue("code"));
        assertEquals("TCP服务已启动", ((JSONObject) init.get(1)).getString("message"));
        // Host.call idles after the method returns, and that idle starts the service the module
        // asked for.
        assertNotNull(host.service(MainSystemService.class));

        // host.idle runs the main looper so the posted event can be delivered before the check.
        // The forwarded event arrives as a further answer on the start callback, carrying the
        // event's type.
        EventBus.getDefault().post(new MessageEvent("LOGOUT_EVENT", "x"));
        host.idle();
        assertEquals("LOGOUT_EVENT", ((JSONObject) lastAnswer("TCPServerModule.startServer")).getString("type"));

        // The token given to startServer comes back as upload_token, so the start call keeps it
        // for getDeviceConfig.
        host.call("TCPServerModule", "getDeviceConfig", "");
        assertEquals("tok-1", ((JSONObject) lastAnswer("TCPServerModule.getDeviceConfig")).getString("upload_token"));
    }

    @Test
    public void startServerWithoutACallbackStillTakesEvents() throws Exception {
        permit(Manifest.permission.POST_NOTIFICATIONS);
        ((TCPServerModule) host.modules.get("TCPServerModule")).startServer(freePort(), "tok-1", null);
        EventBus.getDefault().post(new MessageEvent("LOGOUT_EVENT", "x"));
        host.idle();
        // EventBus logs an exception thrown in a subscriber under the tag EventBus. An empty log
        // therefore shows the event was taken without the missing callback causing one.
        assertTrue(ShadowLog.getLogsForTag("EventBus").isEmpty());
    }

    @Test
    public void getClientStutaCountsTheConnectedClients() throws Exception {
        host.call("TCPServerModule", "getClientStuta", "");
        // Before any server runs, the answer is the plain text stopped.
        assertEquals("stopped", lastAnswer("TCPServerModule.getClientStuta"));

        // The token is passed as a JSON string literal, quotes included, because startServer
        // splices it raw into the argument array.
        int port = startServer("\"t\"");
        try (Socket camera = new Socket("127.0.0.1", port)) {
            // The server counts the client on its own thread, so the test polls with await rather
            // than reading the count right after connecting.
            await("client counted", () -> TcpServer.getInstance().clients.size() == 1);
            host.call("TCPServerModule", "getClientStuta", "");
            assertEquals("success: RUNNING, clients: 1", lastAnswer("TCPServerModule.getClientStuta"));
        }
    }

    @Test
    public void deviceConfigIsSavedReadAndRemoved() throws Exception {
        // The port is sent as the text "9200" and read back as the number 9200.
        host.call("TCPServerModule", "saveDeviceConfig", "[{\"ip\":\"127.0.0.1\",\"port\":\"9200\",\"isCheck\":true}]");
        assertEquals(200, ((JSONObject) lastAnswer("TCPServerModule.saveDeviceConfig")).getIntValue("code"));
        host.call("TCPServerModule", "getDeviceConfig", "");
        JSONObject config = (JSONObject) lastAnswer("TCPServerModule.getDeviceConfig");
        assertEquals("127.0.0.1", config.getString("device_ip"));
        assertEquals(9200, config.getIntValue("device_port"));
        assertTrue(config.getBoolean("isCheck"));

        // removeLocalData also clears the device config: the ip then reads as an empty string and
        // the port as 0.
        host.call("TCPServerModule", "removeLocalData", "");
        host.call("TCPServerModule", "getDeviceConfig", "");
        config = (JSONObject) lastAnswer("TCPServerModule.getDeviceConfig");
        assertEquals("", config.getString("device_ip"));
        assertEquals(0, config.getIntValue("device_port"));
    }

    @Test
    public void saveDeviceConfigRefusesBadInput() throws Exception {
        // An empty ip is refused with 400, while a port that isn't a number and a missing isCheck
        // both end in 500.
        host.call("TCPServerModule", "saveDeviceConfig", "[{\"ip\":\"\",\"port\":9200,\"isCheck\":false}]");
        assertEquals(400, ((JSONObject) lastAnswer("TCPServerModule.saveDeviceConfig")).getIntValue("code"));
        host.call("TCPServerModule", "saveDeviceConfig", "[{\"ip\":\"127.0.0.1\",\"port\":\"abc\",\"isCheck\":false}]");
        assertEquals(500, ((JSONObject) lastAnswer("TCPServerModule.saveDeviceConfig")).getIntValue("code"));
        host.call("TCPServerModule", "saveDeviceConfig", "[{\"ip\":\"127.0.0.1\",\"port\":9200}]");
        assertEquals(500, ((JSONObject) lastAnswer("TCPServerModule.saveDeviceConfig")).getIntValue("code"));
    }

    @Test
    public void localDataKeepsObjectsAndText() throws Exception {
        // An object saved as data comes back as a JSON object, while text comes back as the same
        // plain string.
        host.call("TCPServerModule", "saveLocalData", "[{\"key\":\"userInfo\",\"data\":{\"id\":\"u-7\"}}]");
        host.call("TCPServerModule", "saveLocalData", "[{\"key\":\"note\",\"data\":\"plain text\"}]");
        host.call("TCPServerModule", "getLocalData", "[{\"key\":\"userInfo\"}]");
        assertEquals("u-7", ((JSONObject) lastAnswer("TCPServerModule.getLocalData")).getString("id"));
        host.call("TCPServerModule", "getLocalData", "[{\"key\":\"note\"}]");
        assertEquals("plain text", lastAnswer("TCPServerModule.getLocalData"));

        // A save without a key is refused with code 400.
        host.call("TCPServerModule", "saveLocalData", "[{\"data\":\"x\"}]");
        assertEquals(400, ((JSONObject) lastAnswer("TCPServerModule.saveLocalData")).getIntValue("code"));
    }

    @Test
    public void getLocalDataKeyHasAFixedTextUntilACameraReports() throws Exception {
        host.call("TCPServerModule", "getLocalDataKey", "");
        assertEquals("无相机信息", lastAnswer("TCPServerModule.getLocalDataKey"));
    }

    @Test
    public void getDefaultGatewayGivesTheWlanAddress() throws Exception {
        String expected = null;
        // The expected value comes from the JVM's real interfaces by this rule: the first
        // interface that is up, not loopback and named with wlan0 or wlan2, and its first IPv4
        // address not starting with 192.168.1.
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            // The expected != null check skips every later interface, since the inner break leaves
            // only the address loop.
            if (expected != null || !ni.isUp() || ni.isLoopback()
                    || !(ni.getName().contains("wlan0") || ni.getName().contains("wlan2"))) continue;
            for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
                if (addr instanceof Inet4Address && !addr.getHostAddress().startsWith("192.168.1.")) {
                    expected = addr.getHostAddress();
                    break;
                }
            }
        }
        host.call("TCPServerModule", "getDefaultGateway", "");
        // Without such an address the callback gets null.
        assertEquals(expected, lastAnswer("TCPServerModule.getDefaultGateway"));
    }

    @Test
    public void getAppVersionAnswersFromTheManifest() throws Exception {
        host.call("TCPServerModule", "getAppVersion", "");
        JSONObject version = (JSONObject) lastAnswer("TCPServerModule.getAppVersion");
        assertEquals("1.0", version.getString("versionName"));
        // versionName is given as text and versionCode as a number, read back here as a long.
        assertEquals(1L, version.getLongValue("versionCode"));
    }

    @Test
    public void testSyncFuncShowsAToast() throws Exception {
        host.call("TestModule", "testSyncFunc", "[\"hello\"]");
        // The module shows its argument after a fixed prefix, and ShadowToast keeps the latest
        // toast's text for the check.
        assertEquals("来自UniApp：hello", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}

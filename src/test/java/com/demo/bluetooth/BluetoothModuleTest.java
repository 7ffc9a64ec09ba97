package com.demo.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.demo.base_core.bluetooth.BluetoothManager;

import host.HostCase;
import host.Printer;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class BluetoothModuleTest extends HostCase {
    private static final String PAIRED = "00:11:22:33:44:55";
    private static final String NEARBY = "00:11:22:33:44:66";
    private static final Charset GBK = Charset.forName("GBK");

    @Before
    public void printers() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        host.printer.add(PAIRED, "GP-58", true, Printer.IMAGING);
        host.printer.add(NEARBY, "Office printer", false, Printer.PHONE);
        host.printer.add("00:11:22:33:44:77", "Phone", false, Printer.PHONE);
    }

    private JSONObject batch(int i) {
        return (JSONObject) answers("BluetoothModule.startScan").get(i);
    }

    @Test
    public void startScanAsksForPermissionThenReportsPairedFoundAndTheEnd() throws Exception {
        host.call("BluetoothModule", "startScan", "");
        assertTrue(answers("BluetoothModule.startScan").isEmpty());
        host.answerPermissions(true);

        assertEquals(3, answers("BluetoothModule.startScan").size());
        JSONObject paired = batch(0).getJSONArray("data").getJSONObject(0);
        assertEquals(PAIRED, paired.getString("address"));
        assertEquals("paired", paired.getString("group"));
        assertFalse(batch(0).getBooleanValue("isFinished"));
        JSONArray found = batch(1).getJSONArray("data");
        assertEquals(1, found.size());
        assertEquals(NEARBY, found.getJSONObject(0).getString("address"));
        assertEquals("new", found.getJSONObject(0).getString("group"));
        assertTrue(batch(2).getBooleanValue("isFinished"));
        assertTrue(batch(2).getJSONArray("data").isEmpty());
    }

    @Test
    public void startScanAnswersBluetoothOffAndDeniedPermission() throws Exception {
        host.call("BluetoothModule", "startScan", "");
        // The request is dismissed: no results.
        host.modules.get("BluetoothModule").onRequestPermissionsResult(101, new String[0], new int[0]);
        assertEquals(403, batch(0).getIntValue("code"));
        host.answerPermissions(false);
        assertEquals(403, batch(1).getIntValue("code"));

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        host.answerPermissions(true);
        assertEquals(501, batch(2).getIntValue("code"));
    }

    @Test
    public void stopScanEndsTheScan() throws Exception {
        host.call("BluetoothModule", "startScan", "");
        host.call("BluetoothModule", "stopScan", "");
        assertEquals(200, ((JSONObject) lastAnswer("BluetoothModule.stopScan")).getIntValue("code"));
        assertTrue(batch(0).getBooleanValue("isFinished"));
    }

    private static void permitBluetooth() {
        permit(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private void connect(String mac) throws Exception {
        host.call("BluetoothModule", "connect", "[{\"mac\":\"" + mac + "\"}]");
        await("connected", () -> lastAnswer("BluetoothModule.connect") != null);
        assertEquals(200, ((JSONObject) lastAnswer("BluetoothModule.connect")).getIntValue("code"));
    }

    @Test
    public void connectThenStatusNamesThePrinterAndTheNextScanPutsItLast() throws Exception {
        permitBluetooth();
        host.call("BluetoothModule", "getConnectStatus", "");
        assertFalse(((JSONObject) lastAnswer("BluetoothModule.getConnectStatus")).getBooleanValue("isConnected"));

        connect(PAIRED);
        host.call("BluetoothModule", "getConnectStatus", "");
        JSONObject status = (JSONObject) lastAnswer("BluetoothModule.getConnectStatus");
        assertTrue(status.getBooleanValue("isConnected"));
        assertEquals("GP-58", status.getString("name"));
        assertEquals(PAIRED, status.getString("address"));

        host.call("BluetoothModule", "startScan", "");
        assertEquals("last", batch(0).getJSONArray("data").getJSONObject(0).getString("group"));

        // Connecting again closes the previous socket.
        BluetoothSocket first = ReflectionHelpers.getField(BluetoothManager.getInstance(host.activity), "socket");
        host.call("BluetoothModule", "connect", "[{\"mac\":\"" + PAIRED + "\"}]");
        await("connected again", () -> answers("BluetoothModule.connect").size() == 2);
        assertEquals(200, ((JSONObject) lastAnswer("BluetoothModule.connect")).getIntValue("code"));
        assertFalse(first.isConnected());
    }

    private String receipt() {
        return new String(host.printer.received(), GBK);
    }

    @Test
    public void printQRCodePrintsATestReceiptWithTheQrCode() throws Exception {
        permitBluetooth();
        connect(PAIRED);
        String content = "https://example.com/album/1";
        host.call("BluetoothModule", "printQRCode", "[{\"content\":\"" + content + "\",\"serial\":\"S-1\"}]");
        assertEquals(200, ((JSONObject) lastAnswer("BluetoothModule.printQRCode")).getIntValue("code"));
        await("receipt", () -> receipt().contains(content));
        assertTrue(receipt().contains("序列号：S-1\n"));
        assertTrue(receipt().contains("型号：测试型号\n"));
        // GS ( k pL pH 31 50 30: the stored length is the content's bytes plus 3.
        String raw = new String(host.printer.received(), StandardCharsets.ISO_8859_1);
        int len = content.length() + 3;
        assertTrue(raw.contains("\u001d(k" + (char) (len % 256) + (char) (len / 256) + "1P0" + content));
        assertTrue(raw.contains(content + "\u001d(k\u0003\u00001Q0"));
    }

    @Test
    public void printQRCodeTwoPrintsTheFlaggedLinesOnly() throws Exception {
        permitBluetooth();
        connect(PAIRED);
        String fields = "\"content\":\"c\",\"createTime\":\"2026-12-01 10:00:00\",\"serial\":\"S-2\",\"num\":\"3\","
                + "\"lastTime\":\"2026-12-31 10:00:00\",\"model\":\"EOS R6\",\"phone\":\"13900000000\","
                + "\"message\":\"谢谢光临\",\"userId\":\"u-9\",\"price\":\"10\",\"price8\":\"8\",\"price24\":\"24\","
                + "\"price_week\":\"70\"";
        host.call("BluetoothModule", "printQRCodeTwo", "[{" + fields + ",\"is_message\":0,\"is_mobile\":0,\"is_device\":0}]");
        await("first receipt", () -> receipt().contains("7~30天价格：70\n"));
        String first = receipt();
        assertTrue(first.contains("时间：2026-12-01 10:00:00\n序列号：S-2\n数量：3\n过期时间：2026-12-31 10:00:00\n"
                + "摄影师ID：u-9\n8小时内价格：10\n8小时后~24小时内价格：8\n24小时后~7天内价格：24\n"));
        assertFalse(first.contains("型号") || first.contains("电话号码") || first.contains("留言"));

        host.call("BluetoothModule", "printQRCodeTwo", "[{" + fields + ",\"is_message\":1,\"is_mobile\":1,\"is_device\":1}]");
        await("second receipt", () -> receipt().substring(first.length())
                .contains("型号：EOS R6\n电话号码：13900000000\n留言：谢谢光临\n"));
    }

    @Test
    public void printingWithoutAPrinterAnswers500() throws Exception {
        host.call("BluetoothModule", "printQRCode", "[{\"content\":\"c\",\"serial\":\"S\"}]");
        JSONObject answer = (JSONObject) lastAnswer("BluetoothModule.printQRCode");
        assertEquals(500, answer.getIntValue("code"));
        assertEquals("蓝牙未连接", answer.getString("msg"));
    }

    @Test
    public void managerReconnectsTheLastPrinterScansAndPrintsAQrCode() throws Exception {
        permitBluetooth();
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("BT_CACHE", Context.MODE_PRIVATE).edit().putString("last_mac", PAIRED).apply();
        BluetoothManager manager = BluetoothManager.getInstance(app);
        manager.autoConnectLast();
        await("reconnected", manager::isConnected);
        assertEquals(PAIRED, manager.getConnectedDevice().getAddress());

        manager.startScan();
        manager.startScan();
        host.idle();
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(
                new Intent(BluetoothDevice.ACTION_FOUND)).stream()
                .filter(receiver -> receiver.getClass().getName().startsWith(BluetoothManager.class.getName())).count());
        List<Object> found = manager.getScanList();
        assertEquals(2, found.size());
        assertEquals(NEARBY, ((JSONObject) found.get(0)).getString("address"));

        manager.printQRCode("https://example.com/a");
        await("qr code", () -> receipt().contains("1P0https://example.com/a\u001d(k"));
    }
}

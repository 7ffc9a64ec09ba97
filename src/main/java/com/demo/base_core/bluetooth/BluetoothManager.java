/*
 * Keeps one shared RFCOMM connection to a printer, found by discovery or by the MAC saved after
 * the last successful connect, and writes raw bytes or a QR print sequence to it. connect opens
 * the socket on a background thread and reports through the ConnectionEventListener, an EventBus
 * MessageEvent and an optional BtCallback. A receiver registered in the constructor tears the same
 * state down when the link drops. isConnected and getConnectedDevice read the shared socket and
 * connectedDevice fields, so a device only counts as connected while its socket reports a live
 * connection.
 */
package com.demo.base_core.bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.demo.base_core.event.MessageEvent;
import com.demo.bluetooth.ConnectionEventListener;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class BluetoothManager {

    private static final UUID SERIAL_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * volatile so the unlocked first check in getInstance sees a fully constructed instance.
     */
    private static volatile BluetoothManager instance;

    private final Context appContext;
    private final BluetoothAdapter bluetoothAdapter;
    private final SharedPreferences sp;

    /** 连接事件回调 */
    private ConnectionEventListener connectionListener;

    /** 扫描去重集合：存储已扫描到的设备MAC地址 */
    private final Set<String> discoveredMacSet = new HashSet<>();

    /** 扫描结果集合 */
    private final JSONArray discoveredDevices = new JSONArray();

    /**
     * Replaced on each connect and still non-null after a failed one, which is why isConnected
     * also checks socket.isConnected().
     */
    private BluetoothSocket socket;

    /** 扫描广播接收器，重新扫描时先注销上一个 */
    private BroadcastReceiver scanReceiver;

    /** 当前（或正在）连接的设备 */
    private volatile BluetoothDevice connectedDevice;

    /** 连接结果回调 */
    public interface BtCallback {
        void onSuccess();
        void onFailed(String msg);
    }

    private BluetoothManager(Context context) {
        this.appContext = context.getApplicationContext();
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        this.sp = appContext.getSharedPreferences("BT_CACHE", Context.MODE_PRIVATE);
        // 监听已连接打印机的链路断开（断电）
        appContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                BluetoothDevice connected = getConnectedDevice();
                // getConnectedDevice is null unless the socket reports connected, so drops of
                // other devices, or drops after this state was already cleared, are ignored.
                if (device == null || connected == null || !device.getAddress().equals(connected.getAddress())) return;
                String mac = device.getAddress();
                closeSocket();
                // Nulling both fields makes isConnected false at once, so sendRawData and
                // printQRCode throw until the next connect.
                socket = null;
                connectedDevice = null;
                if (connectionListener != null) connectionListener.onDisconnected(mac);
                EventBus.getDefault().post(new MessageEvent(MessageEvent.BT_DISCONNECTED, mac));
            }
        }, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
    }

    public static BluetoothManager getInstance(Context context) {
        if (instance == null) {
            synchronized (BluetoothManager.class) {
                if (instance == null) {
                    instance = new BluetoothManager(context);
                }
            }
        }
        return instance;
    }

    /** 绑定连接事件监听器 */
    public void setConnectionEventListener(ConnectionEventListener listener) {
        this.connectionListener = listener;
    }

    /** 自动重连上次使用的设备 */
    public void autoConnectLast() {
        // The empty default means nothing was saved and no connect is tried; getLastDevice uses
        // null for the same case.
        String lastMac = sp.getString("last_mac", "");
        if (!lastMac.isEmpty()) {
            Log.d("BT_Manager", "尝试自动重连上次设备: " + lastMac);
            connect(lastMac);
        }
    }

    /** 开始蓝牙扫描，自动去重已发现设备 */
    public void startScan() {
        if (bluetoothAdapter == null) return;

        // 检查蓝牙扫描权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                ContextCompat.checkSelfPermission(appContext, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            // Without BLUETOOTH_SCAN on Android 12 and later the scan returns silently; the old
            // list is kept and nothing reports the refusal.
            return;
        }

        // 停止之前的扫描
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }

        // 清空缓存，保证每次扫描独立
        discoveredMacSet.clear();
        while (!discoveredDevices.isEmpty()) discoveredDevices.remove(0);

        // 注册广播接收器，监听扫描到的设备
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // Unregistering the previous receiver keeps a single ACTION_FOUND receiver however often
        // startScan runs; the lists were emptied in place above, so an array already taken from
        // getScanList shows the new scan.
        if (scanReceiver != null) appContext.unregisterReceiver(scanReceiver);
        appContext.registerReceiver(scanReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Discovery can report one device several times; the MAC set admits only the first
                // report, so three broadcasts for one address add one entry.
                if (device == null || discoveredMacSet.contains(device.getAddress())) return;

                // 添加MAC到缓存集合，防止重复
                discoveredMacSet.add(device.getAddress());

                JSONObject obj = new JSONObject();

                String name = "";
                // getName may throw SecurityException without the connect permission or may return
                // null; both cases store an empty name.
                try { name = device.getName(); } catch (SecurityException ignored) {}

                // 使用 FastJSON 存入设备信息
                obj.put("name", name == null ? "" : name);
                obj.put("address", device.getAddress());

                discoveredDevices.add(obj);
            }
        }, filter);

        bluetoothAdapter.startDiscovery();
    }

    /** 获取扫描到的蓝牙设备列表 */
    public JSONArray getScanList() {
        // Returns the live array, not a copy: it grows as broadcasts arrive and is emptied by the
        // next startScan.
        return discoveredDevices;
    }

    /** 连接指定MAC的蓝牙设备 */
    public void connect(String mac) {
        connect(mac, null);
    }

    /** 连接指定MAC的蓝牙设备，并通过 callback 告知结果 */
    public void connect(String mac, BtCallback callback) {
        // The blocking socket.connect() runs on a new thread, so this returns at once and every
        // result is reported from that thread.
        new Thread(() -> {
            try {
                if (connectionListener != null) connectionListener.onConnecting(mac);
                BluetoothDevice device = bluetoothAdapter.getRemoteDevice(mac);
                connectedDevice = device;
                // 关闭上一次的连接
                closeSocket();
                // The previous socket was closed just above, so at most one socket is open, and a
                // failed attempt also leaves the old connection closed.
                socket = device.createRfcommSocketToServiceRecord(SERIAL_UUID);

                // Discovery is stopped first because an active scan slows the RFCOMM connect.
                bluetoothAdapter.cancelDiscovery();
                socket.connect();

                // 保存最后一次连接的设备
                sp.edit().putString("last_mac", mac).apply();
                // The MAC is saved before reporting, then success goes to the listener, EventBus
                // and callback in that order.
                if (connectionListener != null) connectionListener.onConnected(mac);
                EventBus.getDefault().post(new MessageEvent(MessageEvent.BT_CONNECTED, mac));
                if (callback != null) callback.onSuccess();

            } catch (IOException e) {
                // 关闭连接失败的 socket
                closeSocket();
                // The IOException message goes to both the listener and the callback;
                // connectedDevice keeps the failed device, but getConnectedDevice returns null for
                // it.
                if (connectionListener != null)
                    connectionListener.onConnectFailed(mac, e.getMessage());
                if (callback != null) callback.onFailed(e.getMessage());
            }
        }).start();
    }

    /** 关闭当前 socket，关闭失败时忽略 */
    private void closeSocket() {
        if (socket != null) try { socket.close(); } catch (IOException ignored) {}
    }

    /** 是否已连接 */
    public boolean isConnected() {
        return socket != null && socket.isConnected();
    }

    /** 当前连接的设备，未连接时为 null */
    public BluetoothDevice getConnectedDevice() {
        return isConnected() ? connectedDevice : null;
    }

    /** 上次连接的设备MAC，没有时为 null */
    public String getLastDevice() {
        return sp.getString("last_mac", null);
    }

    /** 发送原始打印数据 */
    public void sendRawData(byte[] data) throws IOException {
        if (!isConnected()) throw new IOException("蓝牙未连接");
        OutputStream os = socket.getOutputStream();
        os.write(data);
        os.flush();
    }

    /** 发送二维码打印指令 */
    public void printQRCode(String content) throws IOException {
        if (!isConnected()) throw new IOException("");
        OutputStream os = socket.getOutputStream();

        // Model and size go before the store command, and QR_PRINT only after the data, since it
        // prints what was stored.
        os.write(EscCommandUtils.QR_MODEL);

        // The store header counts encoded bytes, not characters: a 10-character string with two
        // Chinese characters is 14 UTF-8 bytes, giving length 17.
        byte[] data = content.getBytes("UTF-8");

        os.write(EscCommandUtils.QR_SIZE);
        // 写入二维码数据
        os.write(EscCommandUtils.qrStore(data));
        os.write(data);
        os.write(EscCommandUtils.QR_PRINT);
        os.write(EscCommandUtils.LF);

        os.flush();
    }
}

/*
 * Bridges UniApp JavaScript calls to an Android TCP foreground service and to SharedPreferences
 * storage. startServer saves the upload token and checks notification permission. It then starts
 * MainSystemService with the port and registers this module on EventBus, so each MessageEvent is
 * pushed to the kept-alive startServer callback until onActivityDestroy unregisters it. The other
 * methods read or write the TCP_CONFIG, APP_LOCAL_STORAGE and CameraConfig preference files. Most
 * of them answer with a JSON object whose code is 200, 400 or 500. getClientStuta reads the
 * TcpServer singleton's running flag and client list directly.
 */
package com.example.tcpservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.demo.base_core.MainSystemService;
import com.demo.base_core.event.MessageEvent;
import com.demo.base_core.tcp.TcpServer;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TCPServerModule extends UniModule {

    private static final String TAG = "TCPServerModule";

    /**
     * Holds the callback from the most recent startServer call; each call replaces it, so events
     * reach only the latest JS caller. It stays null until startServer runs.
     */
    private  UniJSCallback mUniCallback;

    @UniJSMethod(uiThread = true)
    public void startServer(int port, String token, UniJSCallback callback) {
        // The callback is stored before registering; it may be null, so onMessageEvent checks it.
        this.mUniCallback = callback;
        // EventBus throws if the same subscriber registers twice, so repeated startServer calls
        // must go through this guard.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        Context context = mUniSDKInstance.getContext();

        SharedPreferences prefs = context.getSharedPreferences("TCP_CONFIG", Context.MODE_PRIVATE);
        // The token is written with apply before the permission check, so it is kept even when the
        // start fails below; getDeviceConfig reads it back as upload_token.
        prefs.edit().putString("upload_token", token).apply();

        // On API 33 and later, a missing POST_NOTIFICATIONS grant answers a single fail string and
        // returns without starting the service. The EventBus registration made above stays in
        // place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {

                if (callback != null) {
                    callback.invoke("fail: 请先授予通知权限");
                }
                return;
            }
        }

        Intent intent = new Intent(context, MainSystemService.class);
        intent.putExtra("port", port);

        try {
            // From API 26 a service started outside the foreground has to be started through
            // startForegroundService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }

            // 返回结果给 UniApp
            JSONObject ret = new JSONObject();
            ret.put("code", 200);
            ret.put("msg", "TCP服务启动中...");
            ret.put("type", "init");
            if (callback != null) {
                // invokeAndKeepAlive keeps the JS callback usable after this reply, which
                // onMessageEvent relies on to push later events. On success the caller therefore
                // receives two init messages in a row: first code 200 "starting", then "started".
                callback.invokeAndKeepAlive(ret);
            }

        } catch (Exception e) {
            // A failure to start the service yields one non-kept-alive fail string and skips the
            // second init message.
            Log.e(TAG, "启动服务失败: " + e.getMessage());
            if (callback != null) {
                callback.invoke("fail: " + e.getMessage());
            }
            return;
        }
        JSONObject ret = new JSONObject();
        ret.put("message", "TCP服务已启动");
        ret.put("type", "init");
        if (callback != null) {
            callback.invokeAndKeepAlive(ret);
        }

    }


    /**
     * Replies "stopped" in three cases: no server instance exists, it is not running, or it is
     * running with zero clients. Only a running server with clients yields the success text; for
     * example, 3 clients gives "success: RUNNING, clients: 3".
     */
    @UniJSMethod(uiThread = false)
    public void getClientStuta( UniJSCallback callback) {
        if (callback == null) return;
        TcpServer tcpServer = TcpServer.getInstance();
        if (tcpServer == null || !tcpServer.isRunning) {
            callback.invokeAndKeepAlive("stopped");
            return;
        }

        int clientCount = tcpServer.clients.size();
        if (clientCount > 0) {
            callback.invokeAndKeepAlive("success: RUNNING, clients: " + clientCount);
        } else {
            callback.invokeAndKeepAlive("stopped");
        }
    }

    /**
     * EventBus delivers this on the main thread, and the event object is handed to the JS callback
     * unchanged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {

        Log.d(TAG, "onTcpModule: "+event);
        if (mUniCallback != null) mUniCallback.invokeAndKeepAlive(event);
    }

    /**
     * The port is accepted as an Integer or a numeric String; any other type leaves it 0. A
     * non-numeric string throws NumberFormatException, which ends in the 500 reply.
     */
    @UniJSMethod(uiThread = false)
    public void saveDeviceConfig(JSONObject data, UniJSCallback callback) {
        JSONObject result = new JSONObject();
        try {
            String ip = data.getString("ip");
            Object portObj = data.get("port"); // 获取原始对象，可能是数字也可能是字符串
            int port = 0;

            if (portObj instanceof Integer) {
                port = (Integer) portObj;
            } else if (portObj instanceof String) {
                port = Integer.parseInt((String) portObj);
            }
            Boolean isCheck = data.getBoolean("isCheck");

            // This check runs after the port is parsed, so a bad port string produces a 500 reply
            // even when the IP is also empty.
            if (ip == null || ip.isEmpty()) {
                result.put("code", 400);
                result.put("msg", "IP不能为空");
                callback.invoke(result);
                return;
            }

            mUniSDKInstance.getContext().getSharedPreferences("TCP_CONFIG", Context.MODE_PRIVATE)
                    .edit()
                    .putString("device_ip", ip)
                    .putInt("device_port", port)
                    .putBoolean("isCheck", isCheck)
                    .apply();

            result.put("code", 200);
            result.put("msg", "配置已保存");
            // The echoed data holds only ip and port; isCheck is stored but not returned.
            result.put("data", new JSONObject().fluentPut("ip", ip).fluentPut("port", port));

            if (callback != null) callback.invoke(result);
        } catch (Exception e) {
            result.put("code", 500);
            result.put("msg", "存储异常: " + e.getMessage());
            if (callback != null) callback.invoke(result);
        }
    }

    /**
     * After this runs, MessageEvents no longer reach mUniCallback until startServer registers the
     * module again.
     */
    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        // ★ 关键：模块销毁时取消注册
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }


    /**
     * uiThread false keeps the interface scan off the UI thread. The lookup catches its own
     * exceptions and returns null, so null rather than a fail string is the usual "not found"
     * answer.
     */
    @UniJSMethod(uiThread = false)
    public void getDefaultGateway( UniJSCallback callback) {
        Context context = mUniSDKInstance.getContext();
        try {
            String gateway = HotspotGatewayUtils.getHotspotGateway(context);
            Log.d(TAG, "获取默认网关: "+gateway);
            // When no address is found, the callback gets null.
            callback.invoke(gateway);
        } catch (Exception e) {
            callback.invoke("fail: " + e.getMessage());
        }
    }

    /**
     * Returns the first IPv4 address on the given interface that is not loopback, in the
     * interface's listing order, or null when there is none.
     */
    private String getIPv4Address(NetworkInterface intf) {
        for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
            if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
                return addr.getHostAddress();
            }
        }
        return null;
    }

    /**
     * Replies at most once. Success carries versionName and versionCode; failure carries code 500
     * with its text under the key message rather than msg.
     */
    @UniJSMethod(uiThread = true)
    public void getAppVersion(UniJSCallback callback) {
        // 安全检查：如果没有回调，直接返回
        if (callback == null) {
            return;
        }

        JSONObject result = new JSONObject();
        try {
            Context context = this.mUniSDKInstance.getContext();
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);

            String versionName = packageInfo.versionName;
            long versionCode;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // From API 28 the long code is used, which places versionCodeMajor in the upper 32
                // bits; with a major of 0 and a code of 42 it is simply 42.
                versionCode = packageInfo.getLongVersionCode();
            } else {
                versionCode = packageInfo.versionCode;
            }

            // 构造返回对象
            result.put("code", 200);
            result.put("versionName", versionName); // 字符串用于展示
            result.put("versionCode", versionCode);

            // 使用 invoke 进行单次回调
            callback.invoke(result);

        } catch (Exception e) {
            result.put("code", 500);
            result.put("message", "获取版本号失败: " + e.getMessage());
            callback.invoke(result);
        }
    }


    /**
     * Stores one value under a caller-chosen key in APP_LOCAL_STORAGE, where getLocalData reads it
     * back. Every value is saved as text.
     */
    @UniJSMethod(uiThread = false)
    public void saveLocalData(JSONObject data, UniJSCallback callback) {
        JSONObject result = new JSONObject();
        try {
            String key = data.getString("key");
            Object userData = data.get("data"); // 可能是字符串，也可能是JSON对象
            if (key == null || key.isEmpty()) {
                result.put("code", 400);
                result.put("msg", "key 不能为空");
                callback.invoke(result);
                return;
            }

            String valueToSave;
            // JSONObject and Map values are serialized to JSON text. Anything else goes through
            // String.valueOf, so the number 5 is stored as "5" and a missing data field as "null".
            if (userData instanceof JSONObject || userData instanceof Map) {
                valueToSave = JSONObject.toJSONString(userData);
            } else {
                valueToSave = String.valueOf(userData);
            }

            SharedPreferences sp = mUniSDKInstance.getContext()
                    .getSharedPreferences("APP_LOCAL_STORAGE", Context.MODE_PRIVATE);
            sp.edit().putString(key, valueToSave).apply();

            result.put("code", 200);
            result.put("data", valueToSave);
            result.put("msg", "存储成功");

            callback.invoke(result);
        } catch (Exception e) {
            result.put("code", 500);
            result.put("msg", "存储异常: " + e.getMessage());
            callback.invoke(result);
        }
    }

    /**
     * Reads a value written by saveLocalData from APP_LOCAL_STORAGE. Text that parses as a JSON
     * object comes back as an object, so a saved map round-trips as a map.
     */
    @UniJSMethod(uiThread = false)
    public void getLocalData(JSONObject data, UniJSCallback callback) {
        String key = data.getString("key");
        SharedPreferences sp = mUniSDKInstance.getContext()
                .getSharedPreferences("APP_LOCAL_STORAGE", Context.MODE_PRIVATE);
        // A missing key reads as "", and is returned as "".
        String result = sp.getString(key, "");
        try {
            // Parsing is skipped for the empty string. Text that is not a JSON object, such as "5"
            // or plain words, fails parsing and is returned raw by the catch.
            callback.invoke(result.isEmpty() ? result : JSONObject.parseObject(result));
        } catch (Exception e) {
            callback.invoke(result);
        }
    }

    /**
     * Returns the model string from the CameraConfig preferences, or a fixed placeholder text when
     * the key is absent.
     */
    @UniJSMethod(uiThread = false)
    public void getLocalDataKey( UniJSCallback callback) {
        SharedPreferences sp = mUniSDKInstance.getContext()
                .getSharedPreferences("CameraConfig", Context.MODE_PRIVATE);
        String result = sp.getString("model", "无相机信息");
        try {
            callback.invoke(result);
        } catch (Exception e) {
            callback.invoke(result);
        }
    }

    /**
     * Removes only the three device keys from TCP_CONFIG. upload_token and everything in
     * APP_LOCAL_STORAGE are left untouched.
     */
    @UniJSMethod(uiThread = false)
    public void removeLocalData( UniJSCallback callback) {
        JSONObject result = new JSONObject();
        try {
            SharedPreferences sp = mUniSDKInstance.getContext().getSharedPreferences("TCP_CONFIG", Context.MODE_PRIVATE);
            sp.edit()
                    .remove("device_ip")
                    .remove("device_port")
                    .remove("isCheck")
                    .apply();

            result.put("code", 200);
            result.put("msg", "删除成功");
            callback.invoke(result);
        } catch (Exception e) {
            result.put("code", 500);
            result.put("msg", "删除异常: " + e.getMessage());
            callback.invoke(result);
        }
    }


    /**
     * Returns every TCP_CONFIG value, with defaults for missing keys: empty ip, port 0, isCheck
     * false and an empty token. A stored empty or zero value therefore looks the same as an unset
     * one. After removeLocalData, ip and port read as defaults while the token remains.
     */
    @UniJSMethod(uiThread = false)
    public void getDeviceConfig(UniJSCallback callback) {
        if (callback == null) return;
        JSONObject result = new JSONObject();
        try {
            Context context = mUniSDKInstance.getContext();
            SharedPreferences sp = context.getSharedPreferences("TCP_CONFIG", Context.MODE_PRIVATE);

            String ip = sp.getString("device_ip", "");
            int port = sp.getInt("device_port", 0);
            boolean isCheck = sp.getBoolean("isCheck", false);
            String uploadToken = sp.getString("upload_token", "");
            result.put("code", 200);
            result.put("device_ip", ip);
            result.put("device_port", port);
            result.put("isCheck", isCheck);
            result.put("upload_token", uploadToken);
            callback.invoke(result);
        } catch (Exception e) {

            result.put("code", 500);
            result.put("msg", "读取配置异常: " + e.getMessage());
            callback.invoke(result);
        }
    }
}

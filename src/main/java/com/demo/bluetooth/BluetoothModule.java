/*
 * Exposes classic Bluetooth printer scanning, connection, status and ESC printing to JavaScript,
 * answering each call through a callback. A scan runs from startScan through a permission check,
 * which may defer to onRequestPermissionsResult, into startInternalDiscovery. That method reports
 * bonded printers at once, registers the broadcast receiver and starts discovery. The receiver
 * then pushes each newly found printer and ends the scan when discovery finishes. scanCallback and
 * reportedMacs are shared by these paths: the callback stays alive for partial results until a
 * final isFinished=true message, and the set keeps a MAC from being reported twice in one scan.
 * Connecting, status and printing go through the BluetoothManager singleton.
 */
package com.demo.bluetooth;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.demo.base_core.bluetooth.BluetoothManager;
import com.demo.base_core.bluetooth.EscCommandUtils;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BluetoothModule extends UniModule {
    private static final String TAG = "BluetoothModule";
    /**
     * Ties the permission request in checkAndRequestPermissions to the matching branch in
     * onRequestPermissionsResult; results carrying any other code are ignored there.
     */
    private static final int REQUEST_CODE_BT = 101;
    /**
     * 使用set可以防止重复扫描到同一个设备
     */
    private Set<String> reportedMacs = new HashSet<>();
    /**
     * Each startScan call replaces this callback. It is kept alive for partial results and set to
     * null by stopInternalScan once the final message is sent, so devices found after that are not
     * reported.
     */
    private UniJSCallback scanCallback;

    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Makes repeated scans register the receiver only once, and lets onActivityDestroy unregister
     * it only when it is actually registered.
     */
    private boolean isReceiverRegistered = false;


    public BluetoothModule() {
        super();
        // Null on hardware without Bluetooth. startInternalDiscovery then answers with code 501,
        // and the other null checks skip adapter calls.
        this.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            Log.d(TAG, "获取广播的 action: " + action);


            Log.d(TAG, "BluetoothDevice.ACTION_FOUND: " + BluetoothDevice.ACTION_FOUND);


            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Unnamed devices are dropped before their MAC is recorded, so a later broadcast
                // for the same device that carries a name can still report it.
                if (device == null || device.getName() == null) return;


                // Only low-energy-only devices are skipped; classic and dual-mode devices go on to
                // the filter.
                if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
                    return;
                }
                //获取mac
                String mac = device.getAddress();
                // 原生防打架：如果广播又发了一次，直接拦截
                if (reportedMacs.contains(mac)) return;
                //过滤设备
                JSONObject obj = filterAndBuildDevice(device);
                // The MAC is recorded only when the filter accepts the device, so a rejected
                // device is filtered again on each repeated broadcast. Each accepted device is
                // sent alone as a one-element array with isFinished=false.
                if (obj != null) {
                    //上报过的设备mac存进去
                    reportedMacs.add(mac);
                    JSONArray newArray = new JSONArray();
                    newArray.add(obj);
                    JSONObject res = new JSONObject();
                    res.put("code", 200);
                    res.put("data", newArray);
                    res.put("isFinished", false);
                    if (scanCallback != null) {
                        // invokeAndKeepAlive lets the same callback receive later devices and the
                        // final message.
                        scanCallback.invokeAndKeepAlive(res);
                    }
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                //停止扫描
                Log.d(TAG, "onReceive: 停止扫描流程");
                // When discovery ends on its own, the final isFinished=true message is sent along
                // the same path as a manual stop.
                stopInternalScan();
            }
        }
    };

    /**
     * 过滤设备，筛选出我们需要的设备封装
     *
     * @param device 需要扫描的设备
     * @return 设备信息，不符合条件时为 null
     */
    private JSONObject filterAndBuildDevice(BluetoothDevice device) {
        String name = device.getName();
        String mac = device.getAddress();
        // Bonded devices from startInternalDiscovery reach here without a prior name check, so
        // this guard also covers them.
        if (name == null || name.isEmpty()) return null;

        //1. 检查硬件类型
        boolean isImagingHardware = device.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING;
        //2. 检查名称关键词
        boolean containPrinter = name.toLowerCase().contains("printer") || name.toUpperCase().contains("GP-");
        // Either test is enough to keep a device. A device named "gp-58" with a non-imaging class
        // passes on the name, because the upper-cased name contains "GP-". A device with an audio
        // class and no keyword in its name is rejected.
        if (!isImagingHardware && !containPrinter) return null;

        JSONObject obj = new JSONObject();
        obj.put("name", name);
        obj.put("address", mac);


        // 核心分组逻辑
        String lastMac = BluetoothManager.getInstance(mUniSDKInstance.getContext()).getLastDevice();
        Log.d(TAG, "上次连接：" + lastMac);
        // Checks run in priority order, so a bonded device whose MAC matches the last connected
        // one is grouped as "last", not "paired". If no last device is stored, the null lastMac
        // never matches and the other branches decide.
        if (mac.equals(lastMac)) {
            obj.put("group", "last");
            obj.put("groupName", "上次连接");
        } else if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
            obj.put("group", "paired");
            obj.put("groupName", "已配对");
        } else {
            obj.put("group", "new");
            obj.put("groupName", "新扫描到");
        }

        return obj;
    }


    /**
     * 停止扫描逻辑封装
     */
    private void stopInternalScan() {
        // Cancels discovery only if it is running. The receiver stays registered for the next
        // scan.
        if (mBluetoothAdapter != null && mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }
        if (scanCallback != null) {
            JSONObject res = new JSONObject();
            JSONArray newArray = new JSONArray();
            res.put("code", 200);
            res.put("data", newArray);
            res.put("isFinished", true);
            // invoke, unlike invokeAndKeepAlive, ends this callback. Setting the field to null
            // then makes any later call here, such as from a discovery-finished broadcast after
            // cancelDiscovery, send nothing more.
            scanCallback.invoke(res);
            scanCallback = null;
        }
    }

    /**
     * 启动扫描
     *
     * @param callback 回调
     */
    @UniJSMethod(uiThread = true)
    public void startScan(final UniJSCallback callback) {
        // Stored before the permission check so onRequestPermissionsResult can resume the scan or
        // report 403 through it.
        this.scanCallback = callback;
        // If any permission is missing, a system request is made and the method returns; scanning
        // then resumes only in onRequestPermissionsResult.
        if (!checkAndRequestPermissions()) return;
        startInternalDiscovery();
    }

    /**
     * 开启扫描发现
     */
    private void startInternalDiscovery() {
        Log.d(TAG, "执行开始搜索方法——startInternalDiscovery: ");
        // With no adapter, code 501 is sent through invoke, so no partial results follow on this
        // callback.
        if (mBluetoothAdapter == null) {
            if (scanCallback != null)
                scanCallback.invoke(new JSONObject().fluentPut("code", 501).fluentPut("msg", "当前设备蓝牙硬件不可用"));
            return;
        }

        if (!mBluetoothAdapter.isEnabled()) {
            if (scanCallback != null)
                scanCallback.invoke(new JSONObject().fluentPut("code", 501).fluentPut("msg", "蓝牙未开启，请先打开蓝牙"));
            return;
        }
        //清空上一次的扫描记录
        reportedMacs.clear();
        // 1. 获取本地已配对设备列表
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        //初始化列表
        JSONArray initialList = new JSONArray();
        //遍历已配对设备列表
        if (pairedDevices != null) {
            // reportedMacs has just been cleared for this scan. Bonded printers added here will
            // not be reported again when discovery finds them.
            for (BluetoothDevice device : pairedDevices) {
                //过滤已配对设备
                JSONObject obj = filterAndBuildDevice(device);
                //如果设备不为空，并且设备地址列表中不包含这个设备
                if (obj != null && !reportedMacs.contains(device.getAddress())) {
                    //上报设备地址
                    reportedMacs.add(device.getAddress());
                    initialList.add(obj);
                }
            }
        }
        // 如果有已配对设备，立即回调前端，显示在第一组
        if (!initialList.isEmpty() && scanCallback != null) {
            // Bonded printers go out as one batch before discovery starts. If none pass the
            // filter, nothing is sent here and the first message comes from the receiver.
            JSONObject res = new JSONObject();
            res.put("code", 200);
            res.put("data", initialList);
            res.put("isFinished", false);
            scanCallback.invokeAndKeepAlive(res);
        }
        /**
         * 如果接收器没有被注册，则注册接收器
         */
        if (!isReceiverRegistered) {
            // The filter carries exactly the two actions onReceive handles.
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            mUniSDKInstance.getContext().registerReceiver(receiver, filter);
            isReceiverRegistered = true;
        }
        /**
         * 最后，如果没有在搜索，则开启搜索
         */
        if (mBluetoothAdapter.isDiscovering()) {
            // A scan that is already running is not restarted. The receiver feeds its results to
            // the newly stored callback.
            Log.d(TAG, "正在扫描 ");
        } else {
            mBluetoothAdapter.startDiscovery();
        }
    }

    /**
     * 手动停止扫描
     *
     * @param callback 停止扫描
     */
    @UniJSMethod(uiThread = false)
    public void stopScan(UniJSCallback callback) {
        // Two callbacks may fire: an active scan's callback gets the final isFinished=true
        // message, and this callback gets the confirmation.
        Log.e(TAG, "stopScan: 停止扫描");
        stopInternalScan();
        if (callback != null) {
            callback.invoke(new JSONObject().fluentPut("code", 200).fluentPut("msg", "扫描已手动停止"));
        }
    }

    /**
     * 权限回调
     *
     * @param requestCode  request code
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == REQUEST_CODE_BT) {
            // An empty grantResults (the request was dismissed) counts as denied.
            boolean allGranted = grantResults.length > 0;
            // A single denial fails the whole request; for example, results [GRANTED, DENIED] give
            // allGranted=false.
            for (int res : grantResults) {
                if (res != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }

            if (allGranted) {
                // Resumes the scan deferred by startScan, using the stored scanCallback.
                startInternalDiscovery();
            } else {
                if (scanCallback != null) {
                    scanCallback.invoke(new JSONObject().fluentPut("code", 403).fluentPut("msg", "权限被拒绝，无法搜索"));
                }
            }
        }
    }

    /**
     * 校验权限
     *
     * @return 权限是否已全部授予
     */
    private boolean checkAndRequestPermissions() {
        // requestPermissions needs an Activity, so the module's context is cast to one.
        Activity activity = (Activity) mUniSDKInstance.getContext();
        List<String> needs = new ArrayList<>();
        // From Android 12 (API 31) both scan and connect permissions are needed; fine location is
        // needed on every version. For example, on API 31 with only location granted, toApply
        // becomes [BLUETOOTH_SCAN, BLUETOOTH_CONNECT].
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            needs.add(Manifest.permission.BLUETOOTH_SCAN);
            needs.add(Manifest.permission.BLUETOOTH_CONNECT);
        }
        needs.add(Manifest.permission.ACCESS_FINE_LOCATION);

        List<String> toApply = new ArrayList<>();
        for (String p : needs) {
            if (ActivityCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) {
                toApply.add(p);
            }
        }
        // Returns true only when every needed permission is already granted.
        if (toApply.isEmpty()) return true;
        ActivityCompat.requestPermissions(activity, toApply.toArray(new String[0]), REQUEST_CODE_BT);
        return false;
    }


    @UniJSMethod(uiThread = false)
    public void connect(JSONObject params, UniJSCallback callback) {
        final String mac = params.getString("mac");
        // 1. 强制打断扫描，节省蓝牙资源
        if (mBluetoothAdapter != null && mBluetoothAdapter.isDiscovering()) {
            // Cancelling triggers the discovery-finished broadcast, and the receiver then sends an
            // active scan's final message.
            mBluetoothAdapter.cancelDiscovery();
        }

        // 2. 交给管家处理
        BluetoothManager.getInstance(mUniSDKInstance.getContext()).connect(mac, new BluetoothManager.BtCallback() {
            @Override
            public void onSuccess() {
                // On success the connected MAC is returned as data.
                if (callback != null)
                    callback.invoke(new JSONObject().fluentPut("code", 200).fluentPut("data", mac).fluentPut("msg", "连接成功"));
            }

            @Override
            public void onFailed(String msg) {
                // On failure the manager's message is passed through with code 500.
                if (callback != null)
                    callback.invoke(new JSONObject().fluentPut("code", 500).fluentPut("msg", msg));
            }
        });
    }

    @UniJSMethod(uiThread = false)
    public void getConnectStatus(UniJSCallback callback) {
        BluetoothManager manager = BluetoothManager.getInstance(mUniSDKInstance.getContext());

        boolean isConnected = manager.isConnected();
        // Default to empty strings when no connection exists or the manager holds no device.
        String name = "";
        String address = "";

        if (isConnected) {
            // 只有在真正连着，并且 BluetoothManager 内部赋值了 device 的时候才能取
            BluetoothDevice device = manager.getConnectedDevice();
            if (device != null) {
                name = device.getName();
                address = device.getAddress();
            }
        }

        callback.invoke(new JSONObject()
                .fluentPut("code", 200)
                .fluentPut("isConnected", isConnected)
                .fluentPut("name", name)
                .fluentPut("address", address)
        );
    }

    @Override
    public void onActivityDestroy() {
        Log.d(TAG, "Activity 销毁 ");
        // An active scan gets its final message, and discovery is cancelled, before the receiver
        // is unregistered.
        stopInternalScan();
        if (isReceiverRegistered) {
            mUniSDKInstance.getContext().unregisterReceiver(receiver);
            isReceiverRegistered = false;
        }
        // 调用父类的销毁逻辑
        super.onActivityDestroy();
    }

    /**
     * 二维码打印
     */
    @UniJSMethod(uiThread = false)
    public void printQRCode(JSONObject params, UniJSCallback callback) {
        String content = params.getString("content");
        String serial = params.getString("serial");

        // Only serial and the QR content come from params. Every other field is a fixed literal,
        // and all three print flags are 1.
        byte[] qrData = EscCommandUtils.buildPrintData(
                "测试时间", //时间
                serial, //序列号
                "测试数量", //数量
                "测试过期时间", //过期时间
                "测试型号", //型号
                "13800000000", //电话号码
                "留言", //留言
                content, //二维码内容
                "测试摄影师ID", //摄影师id
                "8小时内价格", //8小时内价格
                "8小时后~24小时内价格", //8小时后~24小时内价格
                "24小时后~7天内价格", //24小时后~7天内价格
                "7~30天价格", //7~30天价格
                1, //是否打印留言
                1, //是否打印摄影师
                1 //是否打印摄影机
        );
        try {
            // Success is reported once sendRawData returns without an IOException. A failure is
            // reported with code 500 and the exception's message.
            BluetoothManager.getInstance(mUniSDKInstance.getContext()).sendRawData(qrData);
            if (callback != null) {
                callback.invoke(new JSONObject().fluentPut("code", 200).fluentPut("msg", "数据已发送"));
            }
        } catch (IOException e) {
            if (callback != null) {
                callback.invoke(new JSONObject().fluentPut("code", 500).fluentPut("msg", e.getMessage()));
            }
        }
    }

    /**
     * Same flow as printQRCode, but every field and flag comes from params. is_message, is_mobile
     * and is_device must be present, because each is read into an int.
     */
    @UniJSMethod(uiThread = false)
    public void printQRCodeTwo(JSONObject params, UniJSCallback callback) {
        //二维码内容
        String content = params.getString("content");
        //时间
        String createTime = params.getString("createTime");
        //设备序列号
        String serial = params.getString("serial");
        //设备数量
        String num = params.getString("num");
        //设备过期时间
        String lastTime = params.getString("lastTime");
        //设备型号
        String model = params.getString("model");
        //电话号码
        String phone = params.getString("phone");
        //留言
        String message = params.getString("message");
        //摄影师id
        String userId = params.getString("userId");
        //8小时以内价格
        String price = params.getString("price");
        // 8小时后~24小时内价格
        String price8 = params.getString("price8");
        //24小时后~7天内价格
        String price24 = params.getString("price24");
        //7~30天价格
        String price_week = params.getString("price_week");
        //是否打印留言
        int is_message = params.getInteger("is_message");

        //是否打印摄影师
        int is_mobile = params.getInteger("is_mobile");
        //是否打印摄影机
        int is_device = params.getInteger("is_device");

        // Arguments are positional, so they must keep the same order as in printQRCode.
        byte[] qrData = EscCommandUtils.buildPrintData(
                createTime,
                serial,
                num,
                lastTime,
                model,
                phone,
                message,
                content,
                userId,
                price,
                price8,
                price24,
                price_week,
                is_message,
                is_mobile,
                is_device
        );

        try {
            // Send and error handling match printQRCode: code 200 once the bytes are handed over,
            // or code 500 with the IOException message.
            BluetoothManager.getInstance(mUniSDKInstance.getContext()).sendRawData(qrData);
            if (callback != null) {
                callback.invoke(new JSONObject().fluentPut("code", 200).fluentPut("msg", "数据已发送"));
            }
        } catch (IOException e) {
            if (callback != null) {
                callback.invoke(new JSONObject().fluentPut("code", 500).fluentPut("msg", e.getMessage()));
            }
        }
    }
}

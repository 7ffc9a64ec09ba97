/*
 * Runs as a foreground Android service that keeps the CPU and Wi-Fi awake, hosts a TCP server and
 * reacts to MessageEvent posts from the socket and Bluetooth layers. Each socket payload is first
 * relayed unchanged to a saved TCP peer and then parsed as JSON. Depending on its type, the
 * service speaks a status aloud, stores camera details, or starts one download-and-upload chain
 * per new file. When the last chain finishes, it creates an album from the collected URIs, fetches
 * the album's details into the shared PrintInfo, and sends ESC command bytes to the Bluetooth
 * printer. onStartCommand must receive a port before the server runs, and the token it stores is
 * what the POST requests send.
 */
package com.demo.base_core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.demo.base_core.bluetooth.BluetoothManager;
import com.demo.base_core.bluetooth.EscCommandUtils;
import com.demo.base_core.event.MessageEvent;
import com.demo.base_core.tcp.TcpClientSender;
import com.demo.base_core.tcp.TcpServer;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements the TTS init listener because the engine is created with this service as its
 * listener, so onInit is where the language gets set.
 */
public class MainSystemService extends Service implements TextToSpeech.OnInitListener {
    private static final String TAG = "MainSystemService";
    /**
     * Created in onCreate; speak only checks for null, so text spoken before onInit succeeds uses
     * the engine's default language.
     */
    private TextToSpeech tts;
    /**
     * Partial wake lock held for the whole life of the service without a timeout; only onDestroy
     * releases it.
     */
    private PowerManager.WakeLock globalWakeLock;
    private WifiManager.WifiLock wifiLock;
    // 图片上传接口地址
    private static final String BACKEND_UPLOAD_URL = "https://api.photo-sync.example/api/upload/image";

    /**
     * Gson handles TcpMessage, BaseResponse and album-detail parsing and builds request bodies;
     * fastjson is used for upload results and local storage reads.
     */
    private Gson gson = new Gson();
    /**
     * Set in onStartCommand from the intent or from TCP_CONFIG; sendPostRequest and sendGetRequest
     * send it as the Token header, using an empty string when it is null.
     */
    private String mToken; // 用户的 Token
    private OkHttpClient httpClient;
    /**
     * Shared by downloads, uploads and JSON requests, with a 30-second connect and 90-second read
     * timeout; its callbacks run on OkHttp worker threads, not the main thread.
     */
    private final OkHttpClient okHttpClient = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS) // 连接超时
            .readTimeout(90, TimeUnit.SECONDS)    // 读取超时
            .build();
    /**
     * Created at most once, by the first onStartCommand that carries a port, and stopped in
     * onDestroy.
     */
    private TcpServer mTcpServer;
    /**
     * Returns an empty string when no IP has been saved; together with the -1 port default, this
     * decides whether payloads are relayed.
     */
    private String getSavedIp() {
        return getSharedPreferences("TCP_CONFIG", MODE_PRIVATE).getString("device_ip", "");
    }

    private int getSavedPort() {
        return getSharedPreferences("TCP_CONFIG", MODE_PRIVATE).getInt("device_port", -1);
    }
    @Override
    public void onCreate() {
        super.onCreate();

        // Registration is what routes MessageEvent posts to onMessageEvent; onDestroy unregisters
        // to match.
        EventBus.getDefault().register(this);

        // Promotes the service to the foreground under notification id 1001 so it keeps running in
        // the background; the notification comes from createNotification.
        startForeground(1001, createNotification());

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        globalWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TCPApp:GlobalLock");
        globalWakeLock.acquire();

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // A high-performance Wi-Fi lock keeps the radio out of power saving, so the TCP server and
        // relay keep receiving and sending.
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "TCPApp:WifiLock");
        wifiLock.acquire();
        // The engine initializes asynchronously and reports back through onInit.
        tts = new TextToSpeech(this, this);
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS) // 连接超时
                .readTimeout(60, TimeUnit.SECONDS)    // 读取超时
                .writeTimeout(60, TimeUnit.SECONDS)   // 写入超时
                .build();
    }

    @Override
    public void onInit(int status) {
        // On failure the language is never set, yet speak still hands text to the engine.
        if (status == TextToSpeech.SUCCESS) {
            tts.setLanguage(Locale.CHINESE);
        }
    }

    private void speak(String text) {
        if (tts != null) {
            // QUEUE_FLUSH cuts off any utterance still playing, so a newer status replaces an
            // older one instead of waiting behind it.
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
        }
    }

    // 监听 Socket/蓝牙过来的消息
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {

        // 1. 处理系统事件
        // 断电
        if (MessageEvent.BT_DISCONNECTED.equals(event.type)) {
            // The handler runs on the main thread (ThreadMode.MAIN). Bluetooth connect and
            // disconnect events are only announced and then return, so they are never relayed or
            // parsed.
            Log.e("蓝牙消息", "onMessageEvent打印：蓝牙已断开 (断电)");
            speak("打印机连接已断开");
            return;
        }
        // 上电
        if (MessageEvent.BT_CONNECTED.equals(event.type)){
            Log.i("蓝牙消息", "onMessageEvent打印：蓝牙已连接 (上电)");
            speak("打印机已连接");
            return;
        }
        // TCP system events are dropped completely: they are not spoken, relayed or parsed.
        if (MessageEvent.TYPE_TCP_SYSTEM.equals(event.type)) {
            return;
        }

        // 2. 开始处理 Socket 流
        String jsonStr = event.content;
        Log.d(TAG, "onMessageEvent: "+jsonStr);

        // The literal "Disconnected" payload is announced and then returns before the relay, so
        // the peer never receives it.
        if ("Disconnected".equals(jsonStr)){
            speak("设备已断开");
            return;
        }

        // 转发给已保存的设备
        if (getSavedIp().isEmpty() || getSavedPort() == -1){
            Log.d("失败", "getSavedIp() + getSavedPort(): "+getSavedIp()+":"+getSavedPort());
        }else{
            Log.d("成功", "getSavedIp() + getSavedPort(): "+getSavedIp()+":"+getSavedPort());
            // Every other payload, including "Connected:" notices and text that is not JSON, is
            // forwarded raw before any parsing, so the relay does not depend on the JSON being
            // valid. The saved IP and port are re-read from preferences on each call.
            TcpClientSender.sendData(getSavedIp(), getSavedPort(),jsonStr);
        }

        // Connection notices have already been relayed at this point but carry no JSON, so parsing
        // is skipped.
        if (jsonStr.startsWith("Connected:")) {
            // 刚连上时的提示，无需解析内容
            return;
        }
        // Any exception, whether from Gson or from a case body such as the local-data reads, lands
        // in the catch below and is logged as a parse failure; nothing is spoken.
        try {
            // 获取 JSON 字符串里的 type 字段
            TcpMessage msg = gson.fromJson(jsonStr, TcpMessage.class);
            // Gson returns null for empty input, and a payload without a type field leaves type
            // null; both end handling here.
            if (msg == null || msg.type == null) return;

            switch (msg.type) {
                case "camera_info_response":
                    // Camera details are stored only when the sender marks success and includes a
                    // data object; doBluetoothPrint later reads the model stored here.
                    if (msg.success && msg.data != null) {
                        saveCameraInfo(msg.data);
                    }
                    break;

                case "usb-connect":
                    // Only the exact string "true" counts as plugged in; any other value,
                    // including null, announces USB off.
                    boolean isUsbIn = "true".equals(msg.message);
                    speak(isUsbIn ? "USB开启" : "USB关闭");
                    break;

                case "error":
                    // Only this exact error text is announced; every other error message is
                    // ignored.
                    if ("Camera connection read failed".equals(msg.message)) {
                        speak("USB未连接");
                    }
                    break;

                case "new_files":
                    // An empty list announces that there are no new photos, while a null list
                    // stays silent.
                    if (msg.files != null && msg.files.isEmpty()) {
                        speak("无新增照片信息");
                    }
                    if (msg.files != null && !msg.files.isEmpty()) {
                        // The spoken count uses the sender's files_count, but completion is driven
                        // by files.size(); progress is announced only on the first key press
                        // (count 1).
                        if (msg.count == 1){
                            speak("取得新增照片信息"+msg.files_count+"张，按键"+msg.count+"次");
                        }
                        // totalFiles is fixed before any chain starts, and each chain's upload
                        // callback increments completedCount. With three files, the third callback
                        // to finish reads 3 and triggers album creation.
                        int totalFiles = msg.files.size();
                        Log.i(TAG, "开始处理 " + totalFiles + " 个文件...");

                        Log.i(TAG, "监听到 " + msg.files.size() + " 个新文件，准备下载至相册并上传...");

                        // --- 多文件汇总 ---
                            // 1. 用于存放所有成功上传后的 URI
                            final List<String> uriList = new CopyOnWriteArrayList<>();
                            // 2. 计数器，记录执行到了第几个文件
                            final AtomicInteger completedCount = new AtomicInteger(0);

                        // The shared info object is refreshed from APP_LOCAL_STORAGE before
                        // downloads begin: userInfo supplies strings and printerInfo supplies
                        // integer flags.
                        info.userId = (String) getAppLocalData("userInfo", "id", String.class);
                        info.price = (String) getAppLocalData("userInfo", "price", String.class);
                        info.price8 = (String) getAppLocalData("userInfo", "price8", String.class);
                        info.price24 = (String) getAppLocalData("userInfo", "price24", String.class);
                        info.priceweek = (String) getAppLocalData("userInfo", "price_week", String.class);
                        // A missing flag reads as 0. If the stored JSON cannot be parsed, the call
                        // returns null, the unboxing cast throws, and the outer catch ends this
                        // message before any file is processed.
                        info.is_device = (int) getAppLocalData("printerInfo", "is_device", int.class);
                        info.is_mobile = (int) getAppLocalData("printerInfo", "is_mobile", int.class);
                        info.is_message = (int) getAppLocalData("printerInfo", "is_message", int.class);
                        // Photographer and message are read only when their flags are positive;
                        // otherwise these fields keep whatever value they already hold.
                        if (info.is_mobile > 0 ) {
                            info.photographer = (String) getAppLocalData("printerInfo", "photographer", String.class);
                        }
                        if (info.is_message > 0) {
                            info.message = (String) getAppLocalData("printerInfo", "message", String.class);
                        }
                        Log.d(TAG, "测试============: ");

                        // Each call only enqueues an asynchronous download, so the loop finishes
                        // at once; all chains share uriList and completedCount.
                        for (TcpMessage.FileItem item : msg.files) {
                            processFileChain(
                                    item.fileUrl,
                                        uriList,
                                        completedCount,
                                        totalFiles
                            );                        }
                    }
                    break;

                case "heartbeat":
                    //啥也不干，只为保活
                    break;

                case "connect":
                    Log.d(TAG, "收到客户端握手确认");
                    speak("设备已经连接");
                    break;

                default:
                    break;
            }

        } catch (Exception e) {
            // 只有解析失败才记录错误
            Log.e(TAG, "解析失败: " + jsonStr);
        }
    }
    /**
     * Writes the model and connection flag to CameraConfig; apply commits asynchronously, and
     * doBluetoothPrint later reads the model from there.
     */
    private void saveCameraInfo(TcpMessage.CameraData data) {
        SharedPreferences sp = getSharedPreferences("CameraConfig", MODE_PRIVATE);
        sp.edit()
                .putString("model", data.model)
                .putBoolean("connected", data.connected)
                .apply();
        Log.d(TAG, "本地存储已更新: " + data.model);
    }


    /**
     * A single instance serves every batch. It is filled in stages, first from local storage in
     * onMessageEvent and then from the album-detail response, before being passed to
     * doBluetoothPrint.
     */
    PrintInfo info = new PrintInfo();
    /**
     * Runs download, then upload, then onUploaded. Each request path ends in exactly one
     * onUploaded call so that completedCount can reach totalFiles. A null or empty URL returns
     * before any request and without counting.
     */
    private void processFileChain(String cameraUrl, List<String> uriList, AtomicInteger completedCount, int totalFiles) {
            if (cameraUrl == null || cameraUrl.isEmpty()) return;
            // 下载和上传期间保持唤醒
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TcpApp:TransferTask");
            // A timeout of 15 × 60 × 1000 = 900000 ms, so the lock frees itself even if no
            // callback releases it.
            wakeLock.acquire(15 * 60 * 1000L); // 最长保活 15 分钟

            Log.d(TAG, "开始下载: " + cameraUrl);

            Request downloadReq = new Request.Builder().url(cameraUrl).build();

            // Receives either "success: " followed by the upload response body, or "error: …"; it
            // runs on whichever OkHttp thread finished the upload or failed the download.
            UploadCallback onUploaded = res -> {
                Log.d(TAG, "onResponse: "+res);
                try {
                    // Removing the prefix leaves the upload JSON. Error strings fail to parse and
                    // land in the catch, but the finally block still counts them.
                    JSONObject json = JSON.parseObject(res.replace("success: ", ""));

                    if (json.containsKey("data")) {
                        // 1. 先获取 "data" 这个字段的对象
                        JSONObject dataObj = json.getJSONObject("data");

                        // 2. 再从这个对象里取 uri 字段
                        String uri = dataObj.getString("uri");
                        // The list is a CopyOnWriteArrayList because several OkHttp threads add to
                        // it concurrently; its order follows completion order, not file order.
                        uriList.add(uri);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "解析上传结果失败: " + e.getMessage());
                } finally {
                    // --- 每一个文件处理完（成功或失败），计数 +1 ---
                    int current = completedCount.incrementAndGet();
                    // incrementAndGet is atomic, so exactly one callback sees the value equal to
                    // totalFiles and starts the album requests.
                    if (current == totalFiles) {
                        // --- 只有当所有文件都处理完了，才执行这里 ---
                        Log.d("FinalResult", "所有任务已完成！收集到的所有 URIs: " + uriList.toString());

                        speak("同步完成，共处理" + totalFiles + "个文件");
                        Map<String, Object> data = new HashMap<>();
                        data.put("photos",uriList);
                        // Produces a body of the form {"photos":[uri1,uri2,…]}; failed files are
                        // simply absent from the list.
                        String photosJson = gson.toJson(data);
                        Log.d(TAG, "onResponse: "+photosJson);

                        // 调用创建相册接口
                        sendPostRequest("https://api.photo-sync.example/api/album/create", photosJson, new HttpCallback() {
                            @Override
                            public void onSuccess(String res) {
                                Log.d(TAG, "成功: " + res);

                                BaseResponse resData = gson.fromJson(res, BaseResponse.class);
                                Log.d(TAG, "onSuccess: "+resData);

                                // A 401 code posts LOGOUT_EVENT and ends the chain here, so no
                                // album details are fetched and nothing is printed.
                                if (resData != null && resData.code == 401) {
                                    Log.e(TAG, "登录失效，正在跳转登录页...");
                                    EventBus.getDefault().post(new MessageEvent("LOGOUT_EVENT", "登录已失效，请重新登录"));
                                    return; // 直接结束，不再解析 data
                                }

                                // The detail request body carries only the album id when one was
                                // returned; otherwise it is an empty object.
                                Map<String, Object> data = new HashMap<>();

                                if (resData != null && resData.data != null && resData.data.isJsonObject()) {
                                    JsonObject dataObj = resData.data.getAsJsonObject();

                                    if (dataObj.has("id")) {
                                        String albumId = dataObj.get("id").getAsString();
                                        data.put("id", albumId);
                                        Log.d(TAG, "成功拿到 ID: " + albumId);
                                    }
                                }
                                String json = gson.toJson(data);
                                Map<String, Object> albumInfo = new HashMap<>();
                                // The same pattern parses create_time and formats last_time, so
                                // the server's timestamps must match yyyy-MM-dd HH:mm:ss.
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                                sendPostRequest("https://api.photo-sync.example/api/album/info", json, new HttpCallback() {
                                    @Override
                                    public void onSuccess(String detailRes) {
                                        // 1. 打印原始响应
                                        Log.d(TAG, "获取相册详情: " + detailRes);
                                        try {
                                            // 2. 解析外层对象
                                            JsonObject jsonObject = gson.fromJson(detailRes, JsonObject.class);
                                            // 3. 检查是否有 data 且不为空
                                            if (jsonObject.has("data") && !jsonObject.get("data").isJsonNull()) {
                                                // 4. 提取 data 对象中的字段
                                                JsonObject dataObj = jsonObject.getAsJsonObject("data");
                                                if (dataObj.has("create_time")) {
                                                    info.create_time = dataObj.get("create_time").getAsString();
                                                }
                                                if (dataObj.has("serial")) {
                                                    info.serial = dataObj.get("serial").getAsString();
                                                }
                                                if (dataObj.has("create_time")) {
                                                    // 1. 获取原始时间字符串并解析
                                                    String createTimeStr = dataObj.get("create_time").getAsString();
                                                    // A string that does not match the pattern throws
                                                    // ParseException, which the catch below logs; the
                                                    // print step is then skipped.
                                                    Date createDate = sdf.parse(createTimeStr);

                                                    // 2. 使用 Calendar 计算天数
                                                    Calendar calendar = Calendar.getInstance();
                                                    calendar.setTime(createDate);

                                                    // 关键点：让天数 +30 天
                                                    calendar.add(Calendar.DAY_OF_YEAR, 30);

                                                    // 3. 转回字符串作为到期时间
                                                    info.last_time = sdf.format(calendar.getTime());
                                                }
                                                if (dataObj.has("num")) {
                                                    info.num = dataObj.get("num").getAsString();
                                                }
                                                Log.d(TAG, "albumInfo 已更新: " + albumInfo.toString());
                                                // 二维码内容取自创建相册接口的响应
                                                org.json.JSONObject rootJson = new org.json.JSONObject(res);
                                                org.json.JSONObject albumData = rootJson.optJSONObject("data");
                                                doBluetoothPrint(albumData.getString("code_url"),info);
                                            }

                                        } catch (Exception e) {
                                            Log.e(TAG, "解析详情失败: " + e.getMessage());
                                        }
                                    }

                                    @Override
                                    public void onError(String err) {
                                        Log.e(TAG, "错误: " + err);
                                    }
                                });
                            }

                            @Override
                            public void onError(String err) {
                                Log.e(TAG, "错误: " + err);
                            }
                        });
                    }
                }
            };

            // 1. 执行下载
            okHttpClient.newCall(downloadReq).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // A failed download still reports through onUploaded so that it counts toward
                    // completion; the lock is released first.
                    if (wakeLock.isHeld()) wakeLock.release();
                    Log.e(TAG, "相机下载失败: " + e.getMessage());
                    onUploaded.onResult("error: " + e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        // Only a 2xx response with a body is written to disk; anything else
                        // reports its HTTP code as an error.
                        if (response.isSuccessful() && response.body() != null) {
                            // 准备本地路径
                            File cacheDir = new File(getCacheDir(), "camera_temp");
                            if (!cacheDir.exists()) cacheDir.mkdirs();

                            // The name is the text after the last slash, and ".jpg" is appended
                            // unless it already ends with that extension, ignoring case. For
                            // example, ".../IMG_1.JPG" stays IMG_1.JPG, while ".../IMG_2.CR2"
                            // becomes IMG_2.CR2.jpg. Two URLs with the same final segment write to
                            // the same cache file.
                            String fileName = cameraUrl.substring(cameraUrl.lastIndexOf("/") + 1);
                            if (!fileName.toLowerCase().endsWith(".jpg")) fileName += ".jpg";

                            File imageFile = new File(cacheDir, fileName);

                            // 写入缓存文件
                            try (InputStream is = response.body().byteStream();
                                 FileOutputStream fos = new FileOutputStream(imageFile)) {
                                // Copies the body in 8 KB chunks until read returns -1 at end of
                                // stream.
                                byte[] buf = new byte[8192];
                                int len;
                                while ((len = is.read(buf)) != -1) {
                                    fos.write(buf, 0, len);
                                }
                                fos.flush();
                                // From the upload call below, the wake lock belongs to
                                // uploadToBackend, which releases it in both of its callbacks.
                                Log.i(TAG, "文件已保存到相册路径: " + imageFile.getAbsolutePath());

                                // --- 将 imageFile 传给下一个环节 ---
                                uploadToBackend(imageFile, wakeLock, onUploaded);


                                        } catch (Exception e) {
                                // A write or upload-setup failure releases the lock here and still
                                // reports, so the batch counter keeps advancing.
                                if (wakeLock.isHeld()) wakeLock.release();
                                Log.e(TAG, "写入相册失败", e);
                                onUploaded.onResult("error: " + e.getMessage());
                            }
                        } else{
                            // 下载失败也要释放锁
                           if(wakeLock.isHeld()) wakeLock.release();
                           onUploaded.onResult("error: code " + response.code());
                        }
                    }finally {
                        // Closes the response on every branch; on success the body stream was
                        // already closed by the try-with-resources block.
                        response.close();
                    }
                }
            });
    }
    /**
     * Inner (non-static) class whose fields are the values handed to
     * EscCommandUtils.buildPrintData; the string fields default to empty so unset values print as
     * blank.
     */
    public class PrintInfo{
        /**
         * title is not among the values passed to buildPrintData.
         */
        public String title = "示例工作室";
        public String create_time = "";
        public String last_time = "";
        public String num = "";
        public String serial = "";
        public String camera_model = "";
        public String photographer = "";
        public String message = "";
        public String userId = "";
        public String price = "";
        public String price8 = "";
        public String price24 = "";
        public String priceweek = "";
        public int is_device;
        public int is_mobile;
        public int is_message;
    }

    /**
     * Reads the stored camera model, builds the ticket bytes from info, and sends them followed by
     * a paper feed, but only while the printer is connected.
     */
    private void doBluetoothPrint(String content, PrintInfo info) {
        Log.d(TAG, "开始打印: ");
        if (info == null) return;

        BluetoothManager btManager = BluetoothManager.getInstance(this);
        SharedPreferences sp = getSharedPreferences("CameraConfig", MODE_PRIVATE);
        // 去掉型号中的括号内容，再去掉左右的空格
        String camera_model = sp.getString("model", "无相机信息").replaceAll("[\\(（].*?[\\)）]", "").trim();
        // When the printer is not connected, the ticket is skipped and not queued; a later batch
        // does not reprint it.
        if (btManager.isConnected()) {
            try {
                // 1. 生成打印指令
                byte[] finalData = EscCommandUtils.buildPrintData(
                        info.create_time,
                        info.serial,
                        info.num,
                        info.last_time,
                        camera_model,
                        info.photographer,
                        info.message,
                        content, // 二维码数据
                        info.userId,
                        info.price,
                        info.price8,
                        info.price24,
                        info.priceweek,
                        info.is_message,
                        info.is_mobile,
                        info.is_device

                );

                // 2. 调用 BluetoothManager 发送数据
                btManager.sendRawData(finalData);
                // 走纸指令：ESC d n (n: 空行数)
                // 1B 64 05 代表打印并向前走 5 行，把纸推出机身
                byte[] feedPaper = new byte[]{0x1B, 0x64, 0x05};
                // The feed command is sent after the content so that the finished ticket is pushed
                // past the cutter.
                btManager.sendRawData(feedPaper);

                Log.d(TAG, "打印指令发送完成");
            } catch (Exception e) {
                Log.e(TAG, "打印过程出错: " + e.getMessage());
            }
        } else {
            Log.w(TAG, "蓝牙未连接，跳过自动打印");
        }
    }


    // --- 刷新系统相册逻辑 ---
    private void updateGallery(File file) {
        // Asks the media scanner to index the file as image/jpeg; the lambda only logs the scanned
        // path.
        MediaScannerConnection.scanFile(this, new String[]{file.toString()}, new String[]{"image/jpeg"}, (path, uri) -> {
            Log.d(TAG, "相册扫描完成: " + path);
        });
    }

    // --- 回调接口 ---
    interface UploadCallback {
        /**
         * The result is one string whose "success: " or "error: " prefix tells the outcome.
         */
        void onResult(String result);
    }

    /**
     * Takes ownership of the caller's wake lock and releases it before reporting, on both the
     * failure and the response path.
     */
    private void uploadToBackend(final File file, PowerManager.WakeLock wakeLock, UploadCallback callback) {
        Log.d(TAG, "正在上传至后端...");

        // The request body is built from the File, so the image is read from disk when the request
        // is written, not loaded up front.
        RequestBody fileBody = RequestBody.create(MediaType.parse("image/jpeg"), file);
        MultipartBody multipartBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                // 表单字段名为 "file"
                .addFormDataPart("file", file.getName(), fileBody)
                .build();

        Request uploadReq = new Request.Builder()
                .url(BACKEND_UPLOAD_URL)
                .post(multipartBody)
                .build();

        okHttpClient.newCall(uploadReq).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (wakeLock.isHeld()) wakeLock.release(); // 必须释放锁
                if (callback != null) callback.onResult("error: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The lock is released before the body is read, since the transfer itself has
                // already finished.
                if(wakeLock.isHeld()) wakeLock.release();
                try {
                    if (response.isSuccessful() && response.body() != null) {
                        String responseData = response.body().string();

                        // The callback runs before the cache file is deleted. A failed upload
                        // keeps the file in camera_temp, and a later download with the same name
                        // overwrites it.
                        if (callback != null) callback.onResult("success: " + responseData);

                        // 上传成功后删除缓存文件
                         if (file.exists()) file.delete();
                    } else {
                        if (callback != null) callback.onResult("error: code " + response.code());
                    }
                } finally {
                    // 关闭响应，释放连接
                    response.close();
                }
            }
        });
    }

    /**
     * On API 26 and later, a notification channel must exist before startForeground can post to
     * it; low importance keeps the notification silent.
     */
    private Notification createNotification() {
        String cid = "tcp_sync_channel";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(cid, "TCP守护", NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        return new NotificationCompat.Builder(this, cid)
                .setContentTitle("示例工作室服务保活中")
                .setContentText("实时监测相机文件同步任务...")
                .setSmallIcon(android.R.drawable.ic_popup_sync).build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 1. 处理 TCP 服务逻辑
        if (intent != null && intent.hasExtra("port")) {
            int port = intent.getIntExtra("port", 8080);
            mToken = intent.getStringExtra("token");
            // A missing token extra falls back to the saved upload_token, or to an empty string
            // when none was saved.
            if (mToken == null) {
                // Intent 未携带 Token 时从本地配置读取
                mToken = getSharedPreferences("TCP_CONFIG", MODE_PRIVATE)
                        .getString("upload_token", "");
            }
            // Only the first port takes effect; later intents with a different port do not restart
            // the server.
            if (mTcpServer == null) {
                mTcpServer = new TcpServer(this, port);
                mTcpServer.start();
            }

            // 2. 处理收益推送
            String action = intent.getStringExtra("push_action");
            // Income pushes are only logged; no business action follows in this method.
            if ("INCOME_NOTIFY".equals(action)) {
                String extraData = intent.getStringExtra("extra_data");

                Log.d(TAG, "拿到推送过来的进账金额或数据: " + extraData);
                Log.d("WalletPush", "后台已成功接收推送并触发业务");
            }
        }

        // 3. 返回服务状态
        return START_STICKY;
    }
    @Override
    public void onDestroy() {
        // Releases only what is still held, so a lock that was never acquired or was already
        // released does not throw here.
        if (globalWakeLock != null && globalWakeLock.isHeld()) globalWakeLock.release();
        if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();

        if (tts != null) { tts.stop(); tts.shutdown(); }
        if (mTcpServer != null) mTcpServer.stop();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * The service is started, not bound; returning null means bind requests get no interface.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) { return null; }

    // --- 接口定义 ---
    public interface HttpCallback {
        /**
         * Receives the raw response body on a 2xx reply with a body; any other status arrives at
         * onError as "错误码: " plus the code.
         */
        void onSuccess(String response);
        void onError(String error);
    }

    // --- POST 请求 ---
    private void sendPostRequest(String url, String jsonParams, HttpCallback callback) {
        // A null token becomes an empty header value, so the Token header is always present.
        String token = mToken != null ? mToken : "";
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");

        RequestBody body = RequestBody.create(JSON, jsonParams);

        Request request = new Request.Builder()
                .url(url)
                .addHeader("Token", token)
                .post(body)
                .build();

        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network failures report the exception message. Both callbacks run on an OkHttp
                // worker thread, so callers must not touch UI from them.
                if (callback != null) callback.onError(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // The body is read fully as a string before close runs in the finally block.
                    if (response.isSuccessful() && response.body() != null) {
                        // 成功：传回字符串内容
                        callback.onSuccess(response.body().string());// 返回JSON字符串内容
                    } else {
                        callback.onError("错误码: " + response.code());
                    }
                } finally {
                    response.close();
                }
            }
        });
    }

    // --- GET 请求 ---
    private void sendGetRequest(String url, HttpCallback callback) {
        // Mirrors sendPostRequest, with the same token header and the same way of reporting
        // results, but without a request body.
        String token = mToken != null ? mToken : "";

        Request request = new Request.Builder()
                .url(url)
                .addHeader("Token", token)
                .get()
                .build();

        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) callback.onError(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    if (response.isSuccessful() && response.body() != null) {
                        // 成功：传回字符串内容
                        callback.onSuccess(response.body().string());// 返回JSON字符串内容
                    } else {
                        callback.onError("错误码: " + response.code());
                    }
                } finally {
                    response.close();
                }
            }
        });
    }

    /**
     * 从本地存储中获取数据
     * @param key 存储的 Key (对应保存时的键名)
     * @param subKey 想要获取的具体字段名 (如 id, price 等)
     * @param clazz 期望的数据类型 (String.class, Integer.class 等)
     * @return 返回对应的数据，如果解析失败返回 null
     */
    private Object getAppLocalData(String key, String subKey, Class<?> clazz) {
        // Each key in APP_LOCAL_STORAGE holds a JSON object string, and subKey picks one field
        // from it.
        SharedPreferences sp = getSharedPreferences("APP_LOCAL_STORAGE", Context.MODE_PRIVATE);
        String jsonStr = sp.getString(key, "");

        if (jsonStr == null || jsonStr.isEmpty()) {
            // 未保存时按空对象读取，与缺少该字段相同（int 为 0）
            jsonStr = "{}";
        }

        try {
            // 1. 解析为 JSONObject 对象
            JSONObject jsonObject = JSON.parseObject(jsonStr);

            // 2. 如果不传 subKey，就返回整个 JSON 对象
            if (subKey == null || subKey.isEmpty()) {
                return jsonObject;
            }

            // 3. getObject 会根据传入的 clazz 转换类型
            return jsonObject.getObject(subKey, clazz);

        } catch (Exception e) {
            Log.e("MainService", "读取数据失败: " + e.getMessage());
            // Only malformed JSON reaches this point, since an absent key was already turned into
            // an empty object.
            return null;
        }
    }

    /**
     * data is kept as a JsonElement so callers can check whether it is an object before reading
     * fields such as id.
     */
    public class BaseResponse {
        public int code;
        public String msg;
        public boolean success;
        public JsonElement data;
    }
    // --- JSON 结构 ---
    public static class TcpMessage {
        /**
         * Gson fills fields by matching JSON key names; keys that don't appear leave 0, false or
         * null.
         */
        public String type;
        public String message;
        public String local_ip;
        public int files_count;
        public double cpu_temp;
        public List<FileItem> files;
        public CameraData data;
        public boolean success;
        public String folder_path;
        public int count;
        /**
         * Stored by saveCameraInfo; only model and connected are persisted.
         */
        public static class CameraData {
            public String model;
            public String manufacturer;
            public String serial_number;
            public boolean connected;
        }
        public static class FileItem {
            public String folder;
            /**
             * Gson maps the literal JSON key "host+path+name" to fileUrl, the full address that
             * processFileChain downloads.
             */
            @SerializedName("host+path+name")
            public String fileUrl;
            public long size;
        }
    }
}

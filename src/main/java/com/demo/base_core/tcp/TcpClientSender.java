/*
 * Sends one line of text to a given host and port over a new TCP connection per call, on one
 * shared background thread, so sends run in call order; failures are only logged.
 */
package com.demo.base_core.tcp;

import android.util.Log;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TcpClientSender {
    private static final String TAG = "TcpClientSender";
    /**
     * A slow connect can wait up to the 3 s timeout, and later sends queue behind it rather than
     * overlapping.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static void sendData(String ip, int port, String data) {
        Log.d(TAG, "sendData: "+ip+":"+port);
        executor.execute(() -> {
            Socket socket = new Socket();
            try {
                // 1. 设置3秒连接超时
                socket.connect(new InetSocketAddress(ip, port), 3000);

                // 2. 获取输出流
                OutputStream os = socket.getOutputStream();

                // 3. 发送数据，以 \n 作为结束符
                os.write((data + "\n").getBytes("UTF-8"));
                os.flush();

                Log.d(TAG, "成功转发至设备 C (" + ip + "): " + data);
            } catch (Exception e) {
                Log.e(TAG, "转发至设备 C 失败: " + e.getMessage());
            } finally {
                try {
                    // Runs on success and on failure, releasing the socket either way.
                    socket.close();
                } catch (Exception ignored) {}
            }
        });
    }
}

/*
 * Runs a TCP server that accepts many clients, each served on its own thread by a ClientHandler.
 * On connect, the handler sends two JSON commands, then posts every received line as an EventBus
 * message. The accept thread started by start() adds handlers to the shared synchronized clients
 * set, and each handler removes itself in stopClient(). stop() closes the listening socket and all
 * handlers. The most recently constructed server is kept as a static instance, which stop()
 * clears, and the status and client-list queries read the same set.
 */
package com.demo.base_core.tcp;

import android.content.Context;
import android.util.Log;

import com.demo.base_core.event.MessageEvent;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

public class TcpServer {
    private static final String TAG = "TcpServer";
    private int port;
    public boolean isRunning = false;
    private ServerSocket serverSocket;
    /**
     * The set is wrapped by Collections.synchronizedSet, so any iteration must hold the set's
     * lock, as sendToAll, stop and getConnectedClientsInfo do.
     */
    public Set<ClientHandler> clients = Collections.synchronizedSet(new HashSet<>());

    // 【状态宏定义】用于判断服务器当前状态
    public static final String STATUS_STOPPED = "STOPPED";
    public static final String STATUS_RUNNING = "RUNNING";

    private static TcpServer instance;

    public static TcpServer getInstance() {
        return instance;
    }

    public TcpServer(Context context, int port) {
        this.port = port;
        // Each construction replaces the static instance, so getInstance returns the latest server
        // until stop() sets it to null.
        instance = this;
    }

    public void start() {
        // A second start() while running does nothing; the flag is set before the thread starts,
        // so a quick repeat call also returns.
        if (isRunning) return;
        isRunning = true;
        new Thread(() -> {
            try {
                serverSocket = new ServerSocket(port);
                Log.i(TAG, "TCP 引擎已启动，端口: " + port);
                while (isRunning) {
                    Socket socket = serverSocket.accept(); // 等待连接
                    ClientHandler handler = new ClientHandler(socket, this);
                    clients.add(handler);
                    new Thread(handler).start(); // 每个客户端开一个子线程
                }
            } catch (IOException e) {
                // stop() closes serverSocket, which makes accept() throw; isRunning is already
                // false then, so that expected exception is not logged.
                if (isRunning) Log.e(TAG, e.getMessage()+"");
                isRunning = false;
            }
        }).start();
    }

    public void sendToAll(String msg) {
        synchronized (clients) {
            for (ClientHandler client : clients) {
                client.send(msg);
            }
        }
    }

    public void stop() {
        isRunning = false;
        instance = null;

        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
            synchronized (clients) {
                // stopClient() 会从 clients 中移除自身，因此遍历副本
                for (ClientHandler client : new ArrayList<>(clients)) {
                    client.stopClient();
                }
                clients.clear();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 内部类 ClientHandler
     */
    public static class ClientHandler implements Runnable {
        private Socket socket;
        private BufferedReader reader;
        private BufferedWriter writer;
        private TcpServer server;
        private boolean isStopped = false;
        public long lastActiveTime = System.currentTimeMillis();

        private String clientIp;
        private int clientPort;

        public ClientHandler(Socket socket, TcpServer server) {
            this.socket = socket;
            this.server = server;
            this.clientIp = socket.getInetAddress().getHostAddress();
            this.clientPort = socket.getPort();
        }

        public String getClientInfo() {
            return clientIp + ":" + clientPort;
        }

        @Override
        public void run() {
            try {
                reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));

                // 客户端上线：发送初始命令并发出 SYSTEM 事件
                send("{\"type\": \"get_camera_info\"}");
                send("{\"type\": \"set_file_list_type\",\"list_type\": \"host+path+name\"}");
                EventBus.getDefault().post(new MessageEvent(MessageEvent.TYPE_TCP_SYSTEM,"Connected: "+clientIp));

                String line;
                // readLine returns null when the peer closes, which ends the loop. isStopped is
                // only checked between lines, so stopClient() ends a blocked read by closing the
                // socket.
                while (!isStopped && (line = reader.readLine()) != null) {
                    lastActiveTime = System.currentTimeMillis();
                    Log.d(TAG, "line: "+line);
                    // 将收到的消息通过 EventBus 转发
                    EventBus.getDefault().post(new MessageEvent(MessageEvent.TYPE_TCP_MSG,line));
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage()+"");
            } finally {
                stopClient();
            }
        }

        public void send(String msg) {
            try {
                // Until run() creates the writer, sends are dropped with a log. The lock on this
                // handler keeps lines from concurrent senders, such as sendToAll and the handler
                // thread, from interleaving.
                if (writer != null && !socket.isClosed()) {
                    synchronized (this) {
                        writer.write(msg + "\n");
                        writer.flush();
                    }
                } else {
                    Log.e(TAG, "发送失败: writer为空或socket已关闭");
                }
            } catch (IOException e) {
                Log.e(TAG, e.getMessage()+"");
            }
        }

        public void stopClient() {
            // Repeat calls do nothing, so both the finally block in run() and stop() can call
            // this, and the events post once.
            if (isStopped) return;
            isStopped = true;
            server.clients.remove(this);
            try { socket.close(); } catch (IOException ignored) {}

            // 客户端移除逻辑
            EventBus.getDefault().post(new MessageEvent(MessageEvent.TYPE_TCP_STATUS, "Disconnected"));
            EventBus.getDefault().post(new MessageEvent(MessageEvent.TYPE_TCP_SYSTEM,"Disconnected: "+clientIp));
        }
    }

    // ================= 状态与连接信息接口 =================

    /**
     * 获取服务器状态标识字符串
     * @return RUNNING 或 STOPPED
     */
    public String getServerStatusLabel() {
        // With two clients connected, this returns "RUNNING (Connections: 2)", which only starts
        // with STATUS_RUNNING.
        if (isRunning) {
            // 返回运行状态，并带上当前连接数
            return STATUS_RUNNING + " (Connections: " + clients.size() + ")";
        } else {
            return STATUS_STOPPED;
        }
    }

    /**
     * 获取当前所有连接的客户端IP:Port列表
     * @return 客户端信息数组
     */
    public List<String> getConnectedClientsInfo() {
        // Builds a new list under the set's lock, giving callers a snapshot they can iterate
        // without locking.
        List<String> infoList = new ArrayList<>();
        synchronized (clients) {
            for (ClientHandler client : clients) {
                infoList.add(client.getClientInfo());
            }
        }
        return infoList;
    }
}

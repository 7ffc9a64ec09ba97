/*
 * Wraps one client socket together with its TcpServer for use on its own thread; send writes a
 * line only once a writer exists, and stopClient clears the running flag and closes the socket.
 */
package com.example.tcpservice;

import com.demo.base_core.tcp.TcpServer;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;

public class ClientHandler extends Thread {

    private Socket socket;
    private TcpServer server;
    private boolean running = true;
    private PrintWriter writer;

    public ClientHandler(Socket socket, TcpServer server) {
        this.socket = socket;
        this.server = server;
    }

    @Override
    public void run() {

    }

    public void send(String msg) {
        // While writer is null the message is dropped rather than queued.
        if (writer != null) {
            writer.println(msg);
        }
    }

    public void stopClient() {
        running = false;
        try {
            socket.close();
        } catch (IOException ignored) {}
    }
}
